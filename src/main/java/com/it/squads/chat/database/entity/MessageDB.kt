/*
 * Room entity mapping each row of the "chat" table to one message, with sender, recipient, group,
 * file-upload and status text fields, plus Int constants for message kinds in the companion
 * object.
 */
package com.it.squads.chat.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chat")
data class MessageDB (
    @PrimaryKey(autoGenerate = true) var id: Long,
    var userId: String = "", var uuId: String, var userName: String,  var fromId: String, var fromName: String, var fromImage: String,
    var toId: String, var groupId: String, var userType: String, var message: String, var messageType: String, var filePath: String,
    var fileName: String, @ColumnInfo(name = "timeStamp") var dateTime: String, var uploadId: String, var progress: String, var status: String) {
    /**
     * These body properties are left out of the data class's equals, hashCode, copy and toString,
     * though Room still maps them to columns.
     */
    var type : Int = 0
    var squadType: String = ""
    var success: String = ""
    var statusCode: Int = 0
    /** Always equal to id: BaseDB's trigger copies it in on insert. */
    var messageId: Long = 0
    /** The column BaseDB's 1-to-2 migration adds. */
    var vks: String? = null

    constructor() : this(0, "", "", "", "", "",
            "", "", "", "", "",
        "", "", "", "",
        "", "", "")

    companion object {
        const val TYPE_MESSAGE_LEFT = 1
        const val TYPE_MESSAGE_RIGHT = 2
        const val TYPE_LOAD_EARLIER = 3
        const val TYPE_TIME_LOG = 4
        const val TYPE_IMAGE_LEFT = 5
        const val TYPE_IMAGE_RIGHT = 6
        const val TYPE_GIF_LEFT = 7
        const val TYPE_GIF_RIGHT = 8
        const val TYPE_NOTE = 12
    }

}
