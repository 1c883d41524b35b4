package com.it.squads.chat.utils

import com.it.squads.chat.database.entity.MessageDB
import com.it.squads.dao.UserDAO
import com.it.squads.dto.ResultDTO
import com.it.squads.dto.UserDTO
import com.it.squads.util.DateUtilsApp

import java.util.Date

import org.json.JSONObject
import org.json.JSONTokener

/**
 * Parsers for JSON sent by the chat server; each one logs and swallows parse failures, so callers
 * get null (or an empty array) instead of an exception.
 */
class NodeJSDAO {
    fun parseResponse(json: String): ResultDTO? {
        try {
            // Only a top-level JSON object is parsed; an array, a bare value or an empty string
            // falls through to the null return.
            if (JSONTokener(json).nextValue() is JSONObject) {
                val dto = ResultDTO()
                val jsonObject = JSONObject(json)
                val code = jsonObject.optInt("success")
                dto.statusCode = code
                val dao = UserDAO()
                // The "result" member is read as a string and parsed again, so a nested object
                // arrives as its JSON text; if it is absent, an empty string is passed on.
                val result = jsonObject.optString("result")
                dto.data = dao.parseUserInfo(result)
                return dto
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
    /**
     * Unlike the other parsers there is no top-level type check, so anything JSONObject rejects
     * lands in the catch and yields null.
     */
    fun parseLoginResponse(json: String): ResultDTO? {
        try {
            // fails early when the input is not a JSON object
            JSONObject(json)
            val dto = ResultDTO()
            val jsonObject = JSONObject(json)
            val statusCode = jsonObject.optInt("success")
            dto.statusCode = statusCode
            val message = jsonObject.optString("msg")
            dto.message = message
            return dto
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Builds a message from a socket or server payload; every field is optional and stays at its
     * MessageDB default when its key is missing.
     */
    fun parsePrivateMessages(json: String): MessageDB? {

        try {

            if (JSONTokener(json).nextValue() is JSONObject) {
                val response = JSONObject(json)

                val messageObj = MessageDB()
                // Falls back to the current time in epoch milliseconds, as a string, when neither
                // timestamp key is present.
                messageObj.dateTime = Date().time.toString() + ""

                if (response.has(Constants.PN_TO_ID)) {
                    val remoteId = response.getString(Constants.PN_TO_ID)
                    messageObj.userId = remoteId
                }
                if (response.has(Constants.PN_TO_NAME)) {
                    val to_name = response.getString(Constants.PN_TO_NAME)
                    messageObj.userName = to_name
                }
                if (response.has(Constants.PN_FROM_ID)) {
                    val from_id = response.getString(Constants.PN_FROM_ID)
                    messageObj.fromId = from_id
                }
                if (response.has(Constants.PN_GROUP_ID)) {
                    val group_id = response.getString(Constants.PN_GROUP_ID)
                    messageObj.groupId = group_id
                }
                if (response.has(Constants.PN_SQUAD_TYPE)) {
                    val squad_type = response.getString(Constants.PN_SQUAD_TYPE)
                    messageObj.squadType = squad_type
                }
                if (response.has(Constants.PN_FROM_NAME)) {
                    val remoteName = response.getString(Constants.PN_FROM_NAME)
                    messageObj.fromName = remoteName
                }
                if (response.has(Constants.PN_MESSAGE_TYPE)) {
                    val messageType = response.getString(Constants.PN_MESSAGE_TYPE)
                    messageObj.messageType = messageType
                }
                // This relies on the message type having been read above: text types keep the
                // payload as the message body, all others treat it as a file name.
                if (messageObj.messageType == Constants.MESSAGE_TYPE_TEXT) {
                    if (response.has(Constants.PN_MESSAGE)) {
                        val message = response.getString(Constants.PN_MESSAGE)
                        messageObj.message = message
                    }
                } else {
                    if (response.has(Constants.PN_MESSAGE)) {
                        val fileName = response.getString(Constants.PN_MESSAGE)
                        messageObj.fileName = fileName
                    }
                }
                if (response.has(Constants.PN_PROFILE_IMAGE)) {
                    val fileName = response.getString(Constants.PN_PROFILE_IMAGE)
                    messageObj.fromImage = fileName
                }
                if (response.has(Constants.PN_UUID)) {
                    val uuid = response.getString(Constants.PN_UUID)
                    messageObj.uuId = uuid
                }
                // When present, the server "_id" overwrites the profile image value read just
                // above.
                if (response.has("_id")) {
                    val serverId = response.getString("_id")
                    messageObj.fromImage = serverId
                }
                // The current-time key wins over the date-time key; an unparsable value becomes
                // the current time rather than failing, e.g. a parse failure gives Date().time
                // such as "1700000000000".
                if (response.has(Constants.PN_CURRENT_TIME)) {
                    val dateTime = response.getString(Constants.PN_CURRENT_TIME)
                    messageObj.dateTime = (DateUtilsApp.parseDate(dateTime) ?: Date()).time.toString() + ""
                } else if (response.has(Constants.PN_DATE_TIME)) {
                    val dateTime = response.getString(Constants.PN_DATE_TIME)
                    messageObj.dateTime = (DateUtilsApp.parseDate(dateTime) ?: Date()).time.toString() + ""
                }
                // Re-reads the message type, which leaves the value set earlier unchanged.
                if (response.has(Constants.PN_MESSAGE_TYPE)) {
                    val messageType = response.getString(Constants.PN_MESSAGE_TYPE)
                    messageObj.messageType = messageType
                }

                return messageObj
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Always returns a message when the top level is an object, even without a "result" member, so
     * callers can still read the success flag.
     */
    fun parseMessageResponse(json: String): MessageDB? {
        try {
            if (JSONTokener(json).nextValue() is JSONObject) {
                val response = JSONObject(json)
                var messageDB: MessageDB? = null

                val success = response.optString("success")
                if (response.has("result")) {
                    val result = response.optString("result")
                    // A null result from the nested parse is replaced by an empty MessageDB below
                    // rather than returned.
                    messageDB = parsePrivateMessages(result)
                }

                if (messageDB == null) {
                    messageDB = MessageDB()
                }
                messageDB!!.success = success

                return messageDB
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Accepts either "id" or "user_id"; when both are absent, optString yields an empty string for
     * the id.
     */
    fun parseUserInfo(json: String): UserDTO? {
        try {
            if (JSONTokener(json).nextValue() is JSONObject) {
                val response = JSONObject(json)
                val dto = UserDTO()

                if (response.has("id")) {
                    val id = response.optString("id")
                    dto.id = id
                } else {
                    val id = response.optString("user_id")
                    dto.id = id
                }

                if (response.has("full_name")) {
                    val name = response.optString("full_name")
                    dto.name = name
                }

                if (response.has("online_status")) {
                    val onlineStatus = response.optString("online_status")
                    dto.onlineStatus = onlineStatus
                }

                if (response.has("last_seen")) {
                    val lastSeen = response.getString("last_seen")
                    // A last-seen value that cannot be parsed is stored as the current time.
                    val date = DateUtilsApp.parseDate(lastSeen) ?: Date()
                    dto.date = date.time
                }
                return dto
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * The online status is read as an int, so a non-numeric "online_status" throws and the whole
     * result becomes null.
     */
    fun parseOnlineStatus(json: String): MessageDB? {
        try {
            if (JSONTokener(json).nextValue() is JSONObject) {
                val response = JSONObject(json)

                val messageObj = MessageDB()
                // The default timestamp is now, replaced only when "last_seen" is present.
                messageObj.dateTime = Date().time.toString() + ""

                if (response.has("user_id")) {
                    val user_id = response.getString("user_id")
                    messageObj.fromId = user_id
                }
                if (response.has("online_status")) {
                    val online_status = response.getInt("online_status")
                    messageObj.type = online_status
                }
                if (response.has("msg")) {
                    val message = response.getString("msg")
                    messageObj.message = message
                }
                if (response.has("last_seen")) {
                    val last_seen = response.getString("last_seen")
                    messageObj.dateTime = (DateUtilsApp.parseDate(last_seen) ?: Date()).time.toString() + ""
                }
                return messageObj
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /*
     * parse upload response
     * @return Array<String?> [0: success, 1: file name, 2: file size]
    */
    fun parseUploadResponse(json: String): Array<String?> {
        // The array always has three slots; missing keys, empty input or bad JSON leave slots null
        // rather than returning null.
        val array = arrayOfNulls<String>(3)
        if (json.isEmpty()) {
            return array
        }
        try {
            if (JSONTokener(json).nextValue() is JSONObject) {
                val response = JSONObject(json)

                if (response.has("success")) {
                    val status = response.getString("success")
                    array[0] = status
                }
                if (response.has("file_name")) {
                    val image_url = response.getString("file_name")
                    array[1] = image_url
                }
                if (response.has("file_size")) {
                    val file_size = response.getString("file_size")
                    array[2] = file_size
                }
                return array
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return array
    }
}
