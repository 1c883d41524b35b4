/*
 * Models a squad with its owner, location, description, timing, members, categories and status
 * flags. Gson fills the annotated fields, and empty defaults remain for absent keys. Flags and
 * coordinates arrive as strings, so callers must parse them.
 */
package com.it.squads.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList
import java.util.Calendar

class SquadDTO {
    /**
     * Milliseconds since the epoch, taken when this object was built. It has no annotation and
     * keeps this value unless the JSON carries dateTime.
     */
    var dateTime = Calendar.getInstance().timeInMillis
    @SerializedName("indexNo")
    @Expose
    var indexNo: Int = 0

    @SerializedName("_id")
    @Expose
    var id: String = ""

    @SerializedName("user_id")
    @Expose
    var userId: String = ""

    @SerializedName("squads_location")
    @Expose
    var squadsLocation: String = ""

    @SerializedName("squads_location_lat")
    @Expose
    var squadsLocationLat: String = ""

    @SerializedName("squads_location_long")
    @Expose
    var squadsLocationLong: String = ""

    @SerializedName("description")
    @Expose
    var description: String = ""

    @SerializedName("status")
    @Expose
    var status: String = ""

    /**
     * This is declared nullable, unlike most strings here, so callers must handle null as well as
     * an empty value.
     */
    @SerializedName("created_at")
    @Expose
    var createdAt: String? = ""

    @SerializedName("type")
    @Expose
    var type: String = ""

    @SerializedName("value")
    @Expose
    var value: String = ""

    /**
     * This is a nullable Long that defaults to 0, so callers must check for null before using it.
     */
    @SerializedName("total_time")
    @Expose
    var totalTime: Long? = 0

    @SerializedName("squad_users_detail")
    @Expose
    var userList: ArrayList<UserDTO> = arrayListOf()

    @SerializedName("category_detail")
    @Expose
    var category: ArrayList<UtilityDTO> = arrayListOf()

    @SerializedName("end_time")
    @Expose
    var endTime: String = ""

    /**
     * The elements are untyped, so Gson produces its generic forms for them, such as Double for
     * numbers and maps for objects.
     */
    @SerializedName("squads_lat_long")
    @Expose
    var squadsLatLong: ArrayList<Any> = arrayListOf()

    @SerializedName("is_match")
    @Expose
    var isMatch: String = ""

    @SerializedName("is_expired")
    @Expose
    var expireStatus: String = ""

    @SerializedName("is_leave")
    @Expose
    var leaveStatus: String = ""

    @SerializedName("is_chat")
    @Expose
    var chatStatus: String = ""

    @SerializedName("is_like")
    @Expose
    var likeSquadStatus: String = ""

    @SerializedName("squad_details")
    @Expose
    var squadDetails: ArrayList<SquadDetails> = arrayListOf()

    /**
     * A reduced view of a squad holding only its id, location and description. It is used for the
     * entries of squad_details.
     */
    class SquadDetails {
        @SerializedName("_id")
        @Expose
        var id: String = ""

        @SerializedName("squads_location")
        @Expose
        var squadsLocation: String = ""

        @SerializedName("description")
        @Expose
        var description: String = ""
    }
}
