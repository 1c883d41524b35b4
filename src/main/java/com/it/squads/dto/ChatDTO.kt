/*
 * Holds one chat message or conversation row. Gson fills the annotated fields from their JSON
 * keys. Unannotated fields such as date, unreadCount and showTyping keep their defaults unless the
 * JSON uses those exact names.
 */
package com.it.squads.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ChatDTO {
    var date: Long = 0
    var showTyping: Boolean = false
    var unreadCount: Int = 0
    var statusCode: Int = -1
    var message: String = ""
    @SerializedName("_id")
    @Expose
    var id: String = ""
    var fromName: String = ""
    var fromImage: String = ""
    var groupId: String = ""
    @SerializedName("from_id")
    @Expose
    var fromId: String = ""
    @SerializedName("type")
    @Expose
    var type: String = ""
    var lastMessage: String = ""
    @SerializedName("to_id")
    @Expose
    var toId: String = ""
    @SerializedName("status")
    @Expose
    var status: String = ""
    var squadDTO: SquadDTO = SquadDTO()
    @SerializedName("user_detail")
    @Expose
    var user: UserDTO = UserDTO()
}
