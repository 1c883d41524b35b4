/*
 * Holds the server's answer to a squad match. Gson fills the annotated fields, and isMatch arrives
 * as a string rather than a boolean.
 */
package com.it.squads.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.Calendar

class MatchSquadResponseDTO {
    @SerializedName("squads_count")
    @Expose
    var squadsCount: Int = 0
    /**
     * Milliseconds since the epoch, taken when this object was constructed. It keeps that value
     * unless the JSON carries dateTime.
     */
    var dateTime = Calendar.getInstance().timeInMillis
    @SerializedName("last_match_id")
    @Expose
    var id: String = ""
    @SerializedName("to_squad")
    @Expose
    var toSquad: SquadDTO = SquadDTO()
    @SerializedName("squads")
    @Expose
    var squads: SquadDTO = SquadDTO()
    @SerializedName("is_match")
    @Expose
    var isMatch: String = ""
}
