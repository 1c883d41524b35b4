/*
 * Gson maps each server response onto this envelope by the serialized names. The payload and
 * errors stay untyped, and statusCode stays -1 when the response has no status key.
 */
package com.it.squads.data.retrofit.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Result {
        @Expose
        @SerializedName("message")
        var message: String = ""

        @Expose
        @SerializedName("result")
        var data: Any? = null

        @Expose
        @SerializedName("status")
        var statusCode: Int = -1

        @Expose
        @SerializedName("errors")
        var error: Any? = null

        @Expose
        @SerializedName("create_squad_status")
        var extraStatus : String = ""
}
