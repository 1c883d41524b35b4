/*
 * Holds the contact and location details that the server returns. Gson fills each annotated
 * property from its JSON key, and a key that is absent leaves the zero or empty default.
 */
package com.it.squads.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AboutDTO {
    @SerializedName("latitude")
    @Expose
    var latitude = 0.0

    @SerializedName("longitude")
    @Expose
    var longitude = 0.0

    /**
     * This has no annotation, so Gson reads it from a key named statusCode. It stays -1 when that
     * key is absent.
     */
    var statusCode = -1

    @SerializedName("message")
    var message = ""

    @SerializedName("website")
    @Expose
    var website = ""

    @SerializedName("email")
    @Expose
    var email = ""

    @SerializedName("phone_number")
    @Expose
    var mobile = ""

    @SerializedName("address")
    @Expose
    var address = ""

    @SerializedName("about")
    @Expose
    var about = ""

}
