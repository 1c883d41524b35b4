/*
 * Turns JSON text from the chat server into app objects: a ResultDTO for generic and login
 * replies, MessageDB for private messages and online-status events, UserDTO for user info, and a
 * string array for uploads. Most parsers first check with JSONTokener that the text is a JSON
 * object, then read fields only when their key is present, so missing keys keep the target's
 * defaults. Any exception is printed and turned into a null result, except in parseUploadResponse,
 * which always returns an array. parseMessageResponse feeds its nested "result" text back through
 * parsePrivateMessages.
 */
package com.it.squads.chat.utils

import com.it.squads.chat.database.entity.MessageDB
import com.it.squads.dao.UserDAO
import com.it.squads.dto.ResultDTO
import com.it.squads.dto.UserDTO
import com.it.squads.util.DateUtilsApp

import java.util.Date

import org.json.JSONObject
import org.json.JSONTokener

class NodeJSDAO {
    fun parseResponse(json: String): ResultDTO? {
        try {
            // nextValue reads only the first JSON value, so an array or a bare scalar skips to the
            // final null return instead of throwing.
            if (JSONTokener(json).nextValue() is JSONObject) {
                val dto = ResultDTO()
                val jsonObject = JSONObject(json)
                // optInt yields 0 when "success" is missing or not numeric, so a 0 status code
                // does not tell a failure apart from an absent field.
                dto.statusCode = jsonObject.optInt("success")
                val dao = UserDAO()
                val result = jsonObject.optString("result")
                // The result text goes to UserDAO's parser, not to parseUserInfo below; if
                // "result" is a nested object, optString hands over its JSON text.
                dto.data = dao.parseUserInfo(result)
                return dto
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
    fun parseLoginResponse(json: String): ResultDTO? {
        try {
            // fails early when the input is not a JSON object
            JSONObject(json)
            val dto = ResultDTO()
            val jsonObject = JSONObject(json)
            dto.statusCode = jsonObject.optInt("success")
            // "msg" falls back to optString's default when absent; login replies carry no data
            // payload here.
            dto.message = jsonObject.optString("msg")
            return dto
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Builds one MessageDB from a private-message payload, copying each field only when its key
     * exists; dateTime starts as the current time in epoch milliseconds and is replaced only by a
     * server time.
     */
    fun parsePrivateMessages(json: String): MessageDB? {

        try {

            if (JSONTokener(json).nextValue() is JSONObject) {
                val response = JSONObject(json)

                val messageObj = MessageDB()
                messageObj.dateTime = Date().time.toString() + ""

                if (response.has(Constants.PN_TO_ID)) {
                    messageObj.userId = response.getString(Constants.PN_TO_ID)
                }
                if (response.has(Constants.PN_TO_NAME)) {
                    messageObj.userName = response.getString(Constants.PN_TO_NAME)
                }
                if (response.has(Constants.PN_FROM_ID)) {
                    messageObj.fromId = response.getString(Constants.PN_FROM_ID)
                }
                if (response.has(Constants.PN_GROUP_ID)) {
                    messageObj.groupId = response.getString(Constants.PN_GROUP_ID)
                }
                if (response.has(Constants.PN_SQUAD_TYPE)) {
                    messageObj.squadType = response.getString(Constants.PN_SQUAD_TYPE)
                }
                if (response.has(Constants.PN_FROM_NAME)) {
                    messageObj.fromName = response.getString(Constants.PN_FROM_NAME)
                }
                if (response.has(Constants.PN_MESSAGE_TYPE)) {
                    messageObj.messageType = response.getString(Constants.PN_MESSAGE_TYPE)
                }
                // The message key is routed by type: for text messages it fills message, for any
                // other type it is stored as fileName. If the type key is absent, the comparison
                // runs against MessageDB's initial messageType.
                if (messageObj.messageType == Constants.MESSAGE_TYPE_TEXT) {
                    if (response.has(Constants.PN_MESSAGE)) {
                        messageObj.message = response.getString(Constants.PN_MESSAGE)
                    }
                } else {
                    if (response.has(Constants.PN_MESSAGE)) {
                        messageObj.fileName = response.getString(Constants.PN_MESSAGE)
                    }
                }
                if (response.has(Constants.PN_PROFILE_IMAGE)) {
                    messageObj.fromImage = response.getString(Constants.PN_PROFILE_IMAGE)
                }
                if (response.has(Constants.PN_UUID)) {
                    messageObj.uuId = response.getString(Constants.PN_UUID)
                }
                if (response.has("_id")) {
                    messageObj.fromImage = response.getString("_id")
                }
                // Current time wins over date time when both keys exist; a value parseDate returns
                // null for falls back to now, so dateTime always ends up as an epoch-millisecond
                // string.
                if (response.has(Constants.PN_CURRENT_TIME)) {
                    val dateTime = response.getString(Constants.PN_CURRENT_TIME)
                    messageObj.dateTime = (DateUtilsApp.parseDate(dateTime) ?: Date()).time.toString() + ""
                } else if (response.has(Constants.PN_DATE_TIME)) {
                    val dateTime = response.getString(Constants.PN_DATE_TIME)
                    messageObj.dateTime = (DateUtilsApp.parseDate(dateTime) ?: Date()).time.toString() + ""
                }
                if (response.has(Constants.PN_MESSAGE_TYPE)) {
                    messageObj.messageType = response.getString(Constants.PN_MESSAGE_TYPE)
                }

                return messageObj
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Unwraps a reply whose "result" holds one message; success is read as text, so a numeric 1
     * becomes "1".
     */
    fun parseMessageResponse(json: String): MessageDB? {
        try {
            if (JSONTokener(json).nextValue() is JSONObject) {
                val response = JSONObject(json)
                var messageDB: MessageDB? = null

                val success = response.optString("success")
                if (response.has("result")) {
                    val result = response.optString("result")
                    messageDB = parsePrivateMessages(result)
                }

                // When "result" is absent, not an object or fails to parse, an empty MessageDB
                // carrying only success is returned, so null comes back only for a non-object
                // outer reply or an exception.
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
     * Builds a UserDTO from a user payload; this is separate from the UserDAO parser used by
     * parseResponse.
     */
    fun parseUserInfo(json: String): UserDTO? {
        try {
            if (JSONTokener(json).nextValue() is JSONObject) {
                val response = JSONObject(json)
                val dto = UserDTO()

                // id prefers "id" and falls back to "user_id"; when neither exists, optString's
                // default is stored.
                if (response.has("id")) {
                    dto.id = response.optString("id")
                } else {
                    dto.id = response.optString("user_id")
                }

                if (response.has("full_name")) {
                    dto.name = response.optString("full_name")
                }

                if (response.has("online_status")) {
                    dto.onlineStatus = response.optString("online_status")
                }

                // last_seen becomes epoch milliseconds on date; a value that cannot be parsed
                // records the current time instead.
                if (response.has("last_seen")) {
                    val lastSeen = response.getString("last_seen")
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
     * Maps an online-status event onto a MessageDB: sender id in fromId, status code in type, text
     * in message and last seen in dateTime, which defaults to now.
     */
    fun parseOnlineStatus(json: String): MessageDB? {
        try {
            if (JSONTokener(json).nextValue() is JSONObject) {
                val response = JSONObject(json)

                val messageObj = MessageDB()
                messageObj.dateTime = Date().time.toString() + ""

                if (response.has("user_id")) {
                    messageObj.fromId = response.getString("user_id")
                }
                if (response.has("online_status")) {
                    // getInt throws for a non-numeric status, which sends the whole parse to the
                    // catch and returns null, while parseUserInfo reads the same key as text.
                    messageObj.type = response.getInt("online_status")
                }
                if (response.has("msg")) {
                    messageObj.message = response.getString("msg")
                }
                if (response.has("last_seen")) {
                    val lastSeen = response.getString("last_seen")
                    messageObj.dateTime = (DateUtilsApp.parseDate(lastSeen) ?: Date()).time.toString() + ""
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
        // Three slots always come back, never null; missing keys, empty or non-object input, or an
        // exception leave slots null, and slots filled before an exception keep their values.
        val array = arrayOfNulls<String>(3)
        if (json.isEmpty()) {
            return array
        }
        try {
            if (JSONTokener(json).nextValue() is JSONObject) {
                val response = JSONObject(json)

                if (response.has("success")) {
                    array[0] = response.getString("success")
                }
                if (response.has("file_name")) {
                    array[1] = response.getString("file_name")
                }
                if (response.has("file_size")) {
                    array[2] = response.getString("file_size")
                }
                return array
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return array
    }
}
