/*
 * Turns raw JSON response strings from the server into ResultDTO wrappers that carry a user
 * profile, an uploaded image name, notifications or chat messages. parseUser, imageUploadParse,
 * parseNotification and parseChat each start from status -1 and a generic message. When the
 * response is a JSON object they copy its "status" and "message", let a non-empty "error_response"
 * replace the message, and pass the "result" part to a helper that builds UserDTO, NotificationDTO
 * or MessageDB objects. parseUserInfo and parseSingleNotification report success by setting
 * statusCode 200, which their callers check before attaching data. The class holds no state, so
 * calls can come in any order.
 */
package com.it.squads.dao

import android.text.TextUtils
import com.google.gson.Gson
import com.it.squads.chat.database.entity.MessageDB
import com.it.squads.chat.utils.Constants
import com.it.squads.util.DateUtilsApp
import com.it.squads.dto.NotificationDTO
import com.it.squads.dto.ResultDTO
import com.it.squads.dto.UserDTO
import com.it.squads.dto.UtilityDTO
import com.it.squads.util.Utilities
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.util.Date

/**
 * Has no fields, so one instance can be reused for any number of parse calls, and calls do not
 * affect each other.
 */
class UserDAO {

    /**
     * Parses the envelope, then re-parses the "result" text through parseUserInfo. The user is
     * attached as data only when that inner parse reports 200; otherwise the inner failure
     * replaces the envelope's status and message.
     */
    fun parseUser(response: String): ResultDTO {
        val userResponse = ResultDTO()
        // These defaults survive only on paths that never reach the overwrite below. A JSON object
        // with no "status" key gets status 0 from optInt, not -1.
        userResponse.statusCode = -1
        userResponse.message = "Whoops! Something is happen unexpectedly. Please try again."
        try {
            // nextValue reads only the first token. A top-level array, string or number goes to
            // the else branch, while text that is not JSON at all throws and lands in the catch
            // block.
            if (JSONTokener(response).nextValue() is JSONObject) {
                val jsonObject = JSONObject(response)
                userResponse.statusCode = jsonObject.optInt("status")
                userResponse.message = jsonObject.optString("message")

                // optString on a nested object or array returns its JSON text, so an empty
                // container shows up as "{}" or "[]". Such values, and an empty string, leave the
                // envelope message in place.
                if (jsonObject.has("error_response")) {
                    if (!TextUtils.isEmpty(jsonObject.optString("error_response"))
                            && !jsonObject.optString("error_response").equals("{}", true)
                            && !jsonObject.optString("error_response").equals("[]", true)) {
                        userResponse.message = jsonObject.optString("error_response")
                    }
                }


                // optString turns the nested result object back into JSON text, which
                // parseUserInfo parses again on its own.
                if (jsonObject.has("result")) {
                    //user response object
                    val userObj: String = jsonObject.optString("result")
                    val userResultResponse: UserDTO = parseUserInfo(userObj)

                    // For example, an envelope with status 200 whose result is an array makes
                    // parseUserInfo return -1 with "not in proper format", so the envelope reports
                    // -1 and no data is attached.
                    if (userResultResponse.statusCode == 200) {
                        userResponse.data = userResultResponse
                    } else {
                        userResponse.statusCode = userResultResponse.statusCode
                        userResponse.message = userResultResponse.message
                    }
                }
            } else {
                userResponse.statusCode = -1
                userResponse.message = "Whoops! Something is happen unexpectedly. Response is not in proper format.\nResponse : $response"
            }
        } catch (e: Exception) {
            // The message carries both the exception text and the raw response, so callers showing
            // it expose the whole payload.
            e.printStackTrace()
            userResponse.statusCode = -1
            userResponse.message = """Whoops! Something is happen unexpectedly. Exception in data parsing.
${e.message}
Response : $response"""
        }
        return userResponse
    }

    /**
     * Copies profile keys onto a fresh UserDTO. Optional keys are copied only when present, so
     * absent ones keep UserDTO's defaults. statusCode becomes 200 only if every step below runs
     * without throwing.
     */
    fun parseUserInfo(userInfo: String): UserDTO {
        val user = UserDTO()
        user.statusCode = -1
        user.message = "Whoops! Something is happen unexpectedly. Please try again."
        try {
            if (JSONTokener(userInfo).nextValue() is JSONObject) {
                val userObj = JSONObject(userInfo)
                // optString returns an empty string for a missing key, so id, token and email are
                // always assigned, possibly as empty strings.
                user.id = userObj.optString("_id")!!
                user.token = userObj.optString("token")!!
                user.email = userObj.optString("email")!!
                // Trimming characters up to ' ' strips spaces and control characters from both
                // ends before the first letter is upper-cased.
                user.firstName = Utilities.upperCaseFirst(userObj.optString("first_name").trim { it <= ' ' })
                user.lastName = Utilities.upperCaseFirst(userObj.optString("last_name").trim { it <= ' ' })
                // name always has a space between the parts, so a user with no first or last name
                // gets a single-space name.
                user.name = user.firstName + " " + user.lastName
                if (userObj.has("gender")) user.gender = userObj.optString("gender")!!
                if (userObj.has("age")) {
                    user.age = userObj.optString("age")!!
                    // Only the exact string "0" is blanked. Values such as "00" or "0.0" are kept.
                    if (user.age.equals("0")) {
                        user.age = ""//dont show 0 age
                    }
                }
                if (userObj.has("about")) user.about = userObj.optString("about")!!
                if (userObj.has("where_you_work")) user.whereYouWork = userObj.optString("where_you_work")!!
                if (userObj.has("education")) user.education = userObj.optString("education")!!
                if (userObj.has("mobile_no")) user.mobileNumber = userObj.optString("mobile_no")!!
                if (userObj.has("school")) user.whereYouWentToSchool = userObj.optString("school")!!

                if (userObj.has("instagram_id")) user.instagramId = userObj.optString("instagram_id")!!
                if (userObj.has("instagram_token")) user.instagramToken = userObj.optString("instagram_token")!!
                if (userObj.has("instagram_post")) user.instagramPost = userObj.optString("instagram_post")!!
                if (userObj.has("is_smoke")) user.smoke = userObj.optString("is_smoke")!!
                if (userObj.has("is_drink")) user.drink = userObj.optString("is_drink")!!
                if (userObj.has("location")) user.location = userObj.optString("location")!!
                if (userObj.has("city")) user.city = userObj.optString("city")!!
                if (userObj.has("state")) user.state = userObj.optString("state")!!
                // Text that is not a number leaves latitude at its previous value instead of
                // failing the whole parse. The same holds for longitude below.
                if (userObj.has("location_lat")) {
                    val lat = userObj.optString("location_lat")!!
                    lat.toDoubleOrNull()?.let { user.latitude = it }
                }
                if (userObj.has("location_long")) {
                    val long = userObj.optString("location_long")!!
                    long.toDoubleOrNull()?.let { user.longitude = it }
                }
                if (userObj.has("sign")) user.zodicSigns = userObj.optString("sign")!!
                if (userObj.has("smoke_weed")) user.smokeWeed = userObj.optString("smoke_weed")!!
                if (userObj.has("are_active")) user.isActive = userObj.optString("are_active")!!
                if (userObj.has("show_age")) user.showAge = userObj.optString("show_age")!!
                if (userObj.has("status")) user.status = userObj.optString("status")!!
                if (userObj.has("social_key")) user.socialKey = userObj.optString("social_key")!!
                if (userObj.has("active_squad_status")) user.activeSquadStatus = userObj.optString("active_squad_status")!!
                if (userObj.has("relationship_status")) user.relationshipStatus = userObj.optString("relationship_status")!!
                if (userObj.has("hide_profile")) user.hideProfile = userObj.optString("hide_profile")!!
                if (userObj.has("notification_sound")) user.notificationSound = userObj.optString("notification_sound")!!
                if (userObj.has("notification_status")) user.notificationStatus = userObj.optString("notification_status")!!

                // optInt yields 0 when the value cannot be read as a number, so a present but
                // non-numeric distance becomes 0.
                if (userObj.has("distance")) {
                    user.distance = userObj.optInt("distance")
                }

                if (userObj.has("max_age")) {
                    user.maxAge = userObj.optInt("max_age")
                }
                if (userObj.has("min_age")) {
                    user.minAge = userObj.optInt("min_age")
                }

                if (userObj.has("is_friend")) user.isFriend = userObj.optString("is_friend")!!

                if (userObj.has("block_status")) user.blockStatus = userObj.optString("block_status")!!
                if (userObj.has("block_status")) user.blockStatus = userObj.optString("block_status")!!
                if (userObj.has("online_status")) {
                    user.onlineStatus = userObj.optString("online_status")!!
                }
                if (userObj.has("invitation_id")) {
                    user.invitationID = userObj.optString("invitation_id")!!
                }

                // Runs after location_lat and location_long, so when both forms are present this
                // array wins. getDouble throws if the array has fewer than two numeric entries,
                // which sends control to the catch block and the user comes back as -1.
                if (userObj.has("lat_long")) {
                    // lat_long holds [longitude, latitude]
                    val latLngObj: JSONArray = userObj.optJSONArray("lat_long")
                    user.longitude = latLngObj.getDouble(0)
                    user.latitude = userObj.optJSONArray("lat_long").getDouble(1)
                }

                if (userObj.has("is_match_squads")) {
                    user.isMatchSquad = userObj.optString("is_match_squads")!!
                }

                // A present but empty-string "image" is skipped. Any other non-array value makes
                // optJSONArray return null and the loop fails, which the catch block turns into a
                // -1 result.
                if (userObj.has("image")) {
                    if (userObj.optString("image") != "") {
                        val inArray = userObj.optJSONArray("image")
                        // Clearing first means the list holds only this response's images. Each
                        // element must be a JSON object, or the cast throws.
                        user.imageList.clear()
                        for (k in 0 until inArray.length()) {
                            val imageObj = inArray.get(k) as JSONObject
                            val image = UtilityDTO()
                            image.image = imageObj.optString("image")!!
                            user.imageList.add(image)
                        }
                    }
                }
                // Follows the same empty-string guard and object-element rule as the image list,
                // keeping each interest's _id and name.
                if (userObj.has("interested_in")) {
                    if (userObj.optString("interested_in") != "") {
                        val inArray = userObj.optJSONArray("interested_in")
                        user.interestedIn.clear()
                        for (k in 0 until inArray.length()) {
                            val interestObj = inArray.get(k) as JSONObject
                            val interest = UtilityDTO()
                            interest.id = interestObj.optString("_id")!!
                            interest.name = interestObj.optString("name")!!
                            user.interestedIn.add(interest)
                        }
                    }
                }
                if (userObj.has("last_seen")) {
                    // falls back to the current date when unparseable
                    val lastSeen = DateUtilsApp.parseDate(userObj.getString("last_seen"))
                    // user.date is stored as epoch milliseconds.
                    user.date = (lastSeen ?: Date()).time
                }
                // Replaces only firstName. The name built earlier from first_name and last_name is
                // left unchanged.
                if (userObj.has("full_name")) {
                    user.firstName = Utilities.upperCaseFirst(userObj.optString("full_name"))
                }
                user.statusCode = 200
            } else {
                user.statusCode = -1
                user.message = "Whoops! Something is happen unexpectedly. Response is not in proper format.\nResponse : $userInfo"
            }
        } catch (e: Exception) {
            e.printStackTrace()
            user.statusCode = -1
            user.message = """Whoops! Something is happen unexpectedly. Exception in data parsing.
${e.message}
Response : $userInfo"""
        }
        return user
    }

    /**
     * Uses the same envelope handling as parseUser, and on success copies result.image into
     * fileName without setting data.
     */
    fun imageUploadParse(response: String): ResultDTO {
        val userResponse = ResultDTO()
        userResponse.statusCode = -1
        userResponse.message = "Whoops! Something is happen unexpectedly. Please try again."
        try {
            if (JSONTokener(response).nextValue() is JSONObject) {
                val jsonObject = JSONObject(response)
                userResponse.statusCode = jsonObject.optInt("status")
                userResponse.message = jsonObject.optString("message")

                if (jsonObject.has("error_response")) {
                    if (!TextUtils.isEmpty(jsonObject.optString("error_response"))
                            && !jsonObject.optString("error_response").equals("{}", true)
                            && !jsonObject.optString("error_response").equals("[]", true)) {
                        userResponse.message = jsonObject.optString("error_response")
                    }
                }

                // If "result" exists but is not an object, optJSONObject returns null and the !!
                // throws, so the call reports -1 through the catch block.
                if (jsonObject.has("result") && jsonObject.optJSONObject("result")!!.has("image")) {
                    val userResultResponse: String = jsonObject.optJSONObject("result")!!.optString("image")
                    userResponse.fileName = userResultResponse
                }
            } else {
                userResponse.statusCode = -1
                userResponse.message = "Whoops! Something is happen unexpectedly. Response is not in proper format.\nResponse : $response"
            }
        } catch (e: Exception) {
            e.printStackTrace()
            userResponse.statusCode = -1
            userResponse.message = """Whoops! Something is happen unexpectedly. Exception in data parsing.
${e.message}
Response : $response"""
        }
        return userResponse
    }

    /**
     * Accepts "result" either as one notification object, which goes into data, or as an array of
     * them, which goes into list. Any other result shape leaves only the envelope values.
     */
    fun parseNotification(response: String): ResultDTO {
        val userResponse = ResultDTO()
        userResponse.statusCode = -1
        userResponse.message = "Whoops! Something is happen unexpectedly. Please try again."
        try {
            if (JSONTokener(response).nextValue() is JSONObject) {
                val jsonObject = JSONObject(response)
                userResponse.statusCode = jsonObject.optInt("status")
                userResponse.message = jsonObject.optString("message")

                if (jsonObject.has("error_response")) {
                    if (!TextUtils.isEmpty(jsonObject.optString("error_response"))
                            && !jsonObject.optString("error_response").equals("{}", true)
                            && !jsonObject.optString("error_response").equals("[]", true)) {
                        userResponse.message = jsonObject.optString("error_response")
                    }
                }

                // The first token of the result text decides the branch: object goes to
                // parseSingleNotification and array goes to parseNotificationList.
                if (jsonObject.has("result")) {
                    //user response object

                    if (JSONTokener(jsonObject.optString("result")).nextValue() is JSONObject) {
                        val userObj: String = jsonObject.optString("result")!!
                        val userResultResponse: NotificationDTO = parseSingleNotification(userObj)

                        if (userResultResponse.statusCode == 200) {
                            userResponse.data = userResultResponse
                        } else {
                            userResponse.statusCode = userResultResponse.statusCode
                            userResponse.message = userResultResponse.message
                        }
                    } else if (JSONTokener(jsonObject.optString("result")).nextValue() is JSONArray) {
                        val userResultResponse: String = jsonObject.optString("result")!!
                        val notificationList: ArrayList<NotificationDTO> = parseNotificationList(userResultResponse)

                        // An array that yields no notifications gives status 400 while keeping the
                        // envelope's message. This also covers an array whose first element is not
                        // an object, since the list parser stops there.
                        if (notificationList.isNotEmpty()) {
                            // Generic types are erased at runtime, so this cast always succeeds
                            // and readers of list must cast each element back to NotificationDTO.
                            @Suppress("UNCHECKED_CAST")
                            userResponse.list = notificationList as ArrayList<Any>
                        } else {
                            userResponse.statusCode = 400
                        }
                    }
                }
            } else {
                userResponse.statusCode = -1
                userResponse.message = "Whoops! Something is happen unexpectedly. Response is not in proper format.\nResponse : $response"
            }
        } catch (e: Exception) {
            e.printStackTrace()
            userResponse.statusCode = -1
            userResponse.message = """Whoops! Something is happen unexpectedly. Exception in data parsing.
${e.message}
Response : $response"""
        }
        return userResponse
    }


    /**
     * Lets Gson map the object's fields onto NotificationDTO by its own field names and
     * annotations.
     */
    private fun parseSingleNotification(userInfo: String): NotificationDTO {
        var notification = NotificationDTO()
        notification.statusCode = -1
        notification.message = "Whoops! Something is happen unexpectedly. Please try again."
        try {
            if (JSONTokener(userInfo).nextValue() is JSONObject) {
                // Gson returns a new instance, which replaces the defaults set above. That is why
                // the 200 status is assigned only after the mapping succeeds.
                notification = Gson().fromJson(userInfo, NotificationDTO::class.java)
                notification.statusCode = 200
            } else {
                notification.statusCode = -1
                notification.message = "Whoops! Something is happen unexpectedly. Response is not in proper format.\nResponse : $userInfo"
            }
        } catch (e: Exception) {
            e.printStackTrace()
            notification.statusCode = -1
            notification.message = """Whoops! Something is happen unexpectedly. Exception in data parsing.
${e.message}
Response : $userInfo"""
        }
        return notification
    }

    /**
     * Returns every notification parsed before any failure. A non-object element throws on the
     * cast, which stops the loop and keeps the items collected so far.
     */
    private fun parseNotificationList(notifications: String): ArrayList<NotificationDTO> {
        val notificationList = java.util.ArrayList<NotificationDTO>()
        try {
            val jsonArray = JSONArray(notifications)
            if (jsonArray.length() != 0) {
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.get(i) as JSONObject
                    // Items that failed inside parseSingleNotification are still added, carrying
                    // statusCode -1.
                    val dto: NotificationDTO = parseSingleNotification(jsonObject.toString())
                    notificationList.add(dto)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return notificationList
    }

    /**
     * userId defaults to empty and is stamped on every parsed message. The list is set whatever
     * the envelope status is.
     */
    fun parseChat(response: String, userId: String = ""): ResultDTO {
        val userResponse = ResultDTO()
        userResponse.statusCode = -1
        userResponse.message = "Whoops! Something is happen unexpectedly. Please try again."
        try {
            if (JSONTokener(response).nextValue() is JSONObject) {
                val jsonObject = JSONObject(response)
                userResponse.statusCode = jsonObject.optInt("status")
                userResponse.message = jsonObject.optString("message")

                if (jsonObject.has("error_response")) {
                    if (!TextUtils.isEmpty(jsonObject.optString("error_response"))
                            && !jsonObject.optString("error_response").equals("{}", true)
                            && !jsonObject.optString("error_response").equals("[]", true)) {
                        userResponse.message = jsonObject.optString("error_response")
                    }
                }

                if (jsonObject.has("result")) {
                    //user response object
                    val userObj: String = jsonObject.optString("result")!!
                    // A result that is not a JSON array yields an empty list rather than an error.
                    userResponse.list = parseChatList(userObj, userId)

                }
            } else {
                userResponse.statusCode = -1
                userResponse.message = "Whoops! Something is happen unexpectedly. Response is not in proper format.\nResponse : $response"
            }
        } catch (e: Exception) {
            e.printStackTrace()
            userResponse.statusCode = -1
            userResponse.message = """Whoops! Something is happen unexpectedly. Exception in data parsing.
${e.message}
Response : $response"""
        }
        return userResponse
    }

    /**
     * Each array element is turned into a MessageDB in order. A failure while parsing any element
     * ends the loop and keeps the messages built before it.
     */
    private fun parseChatList(messages: String,userId: String = ""): ArrayList<Any> {
        val messageList = java.util.ArrayList<Any>()
        try {
            if (JSONTokener(messages).nextValue() is JSONArray) {
                val jsonArray = JSONArray(messages)
                for (j in 0 until jsonArray.length()) {
                    // getString returns the element's JSON text, which parseChatHistoryDTO parses
                    // again. An element that is not an object still yields a MessageDB, with only
                    // whatever MessageDB starts with.
                    val messageJson = jsonArray.getString(j)!!
                    val message: MessageDB = parseChatHistoryDTO(messageJson, userId)
                    messageList.add(message)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return messageList
    }

    /**
     * Has no status field to report failure, so a parse error returns a partly filled MessageDB
     * with whatever was set before the exception.
     */
    private fun parseChatHistoryDTO(userInfo: String,userId: String = ""): MessageDB {
        val chat = MessageDB()
        try {
            if (JSONTokener(userInfo).nextValue() is JSONObject) {
                val userObj = JSONObject(userInfo)

                if (userObj.has("uuid")) chat.uuId = userObj.optString("uuid")
                if (userObj.has("from_name")) chat.fromName = Utilities.upperCaseFirst(userObj.optString("from_name"))
                // The "to_image" key fills fromImage.
                if (userObj.has("to_image")) chat.fromImage = userObj.optString("to_image")

                // Assigned before any key that might throw, so even a partly parsed message
                // carries the caller's userId.
                chat.userId = userId

                if (userObj.has("to_id")) chat.toId = userObj.optString("to_id")
                if (userObj.has("from_id")) chat.fromId = userObj.optString("from_id")
                if (userObj.has("group_id")) chat.groupId = userObj.optString("group_id")
                // msg_type must be read before the message, because the text-type check below
                // decides whether the content goes into message or fileName.
                if (userObj.has("msg_type")) chat.messageType = userObj.optString("msg_type")
                if (userObj.has("message")) {
                    // When msg_type is absent, messageType keeps whatever MessageDB starts with,
                    // and that decides the branch.
                    if(chat.messageType == Constants.MESSAGE_TYPE_TEXT){
                        chat.message = userObj.getString(Constants.PN_MESSAGE)
                    }else{
                        chat.fileName = userObj.getString(Constants.PN_MESSAGE)
                    }

                }
                // A message without is_sent is stored with Constants.STATUS_UNREAD.
                if (userObj.has("is_sent")) {
                    chat.status = userObj.optString("is_sent")
                }else{
                    chat.status = Constants.STATUS_UNREAD
                }
                if (userObj.has(Constants.PN_DATE_TIME)) {
                    // falls back to the current date when unparseable
                    val dateTime = DateUtilsApp.parseDate(userObj.getString(Constants.PN_DATE_TIME))

                    // dateTime is kept as a string of epoch milliseconds, not as formatted text.
                    chat.dateTime = "${(dateTime ?: Date()).time}"
                }

            }
        } catch (e: Exception) {
            // Errors are only printed, so callers cannot tell a partly parsed message from a
            // complete one.
            e.printStackTrace()
        }
        return chat
    }




}
