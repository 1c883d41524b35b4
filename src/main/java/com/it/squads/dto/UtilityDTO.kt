/*
 * Holds one JSON record in a single Gson-mapped class, where each @SerializedName gives the JSON
 * key for its property. Because every property has a default, a no-argument constructor exists, so
 * keys missing from the JSON keep values of zero, empty string or false.
 */
package com.it.squads.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Calendar

class UtilityDTO {

    @Expose
    @SerializedName("count")
    var count = 0

    @Expose
    @SerializedName("indexNo")
    var indexNo = 0

    @Expose
    @SerializedName("track_lat")
    var trackLat = 0.0

    @Expose
    @SerializedName("track_long")
    var trackLong = 0.0

    @Expose
    @SerializedName("image")
    var image = ""

    var isChecked = false

    var dateTime: Long = Calendar.getInstance().timeInMillis

    @SerializedName("thumbnail")
    @Expose
    var thumbnail = ""

    @Expose
    @SerializedName("title")
    var title = ""

    @Expose
    @SerializedName("content")
    var content = ""

    @Expose
    @SerializedName("status")
    var status = ""

    @Expose
    @SerializedName("type")
    var type: String? = ""

    @Expose
    @SerializedName("value")
    var value: String? = ""

    @Expose
    @SerializedName("total_time")
    var totalTime: Long? = 0

    @Expose
    @SerializedName("created_at")
    var createdAt: String? = ""

    @Expose
    @SerializedName("name")
    var name = ""

    @Expose
    @SerializedName("end_time")
    var endTime: String? = ""

    @Expose
    @SerializedName("question")
    var question = ""

    @Expose
    @SerializedName("answer")
    var answer = ""

    @Expose
    @SerializedName("token")
    var token = ""

    /**
     * The JSON key _id maps onto the plain property name id.
     */
    @Expose
    @SerializedName("_id")
    var id = ""

    @Expose
    @SerializedName("category_name")
    var categoryName = ""
}
