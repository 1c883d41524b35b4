/*
 * Holds the chat client's fixed values: server and media addresses, socket event names, message
 * status codes, message and chat type tags, push-notification keys and broadcast names. Everything
 * sits in one object with no methods and no changing state, so callers read the values directly
 * and no call order applies. Status and success codes are strings, not integers, so they compare
 * as text.
 */
package com.it.squads.chat.utils

object Constants {


    /** IMP for changing server*/
    const val CHAT_SERVER_URL =
        "http://chat.example:3001"


    /*for image operations*/
    val CHAT_IMAGES_THUMB_URL: String = "http://media.example/chat/uploads/images/thumbnails/"
    val CHAT_IMAGES_URL: String = "http://media.example/chat/uploads/images/"

    /* for upload file api */
    val CHAT_METHOD_UPLOAD: String = "/upload-file"

    val NT_CHAT_SERVICE: String = "NOTIFY_TO_OFFLINE_USER"

    val TYPING_TIMER_LENGTH: Long = 1500
    val TYPING_SCROLL_LENGTH: Long = 1500

    val BUFFER_SIZE = 1024

    /*for socket operations*/
    val CHAT_PRIVATE_MESSAGE: String = "privateMessage"
    val JOIN_ROOM: String = "join_room"
    val CHAT_PRIVATE_MESSAGE_RECEIVE: String = "chatMsg"
    val CHAT_PRIVATE_TYPING: String = "startPrivateTyping"
    val CHAT_STOP_PRIVATE_TYPING: String = "stopPrivateTyping"
    val CHAT_GROUP_REMOVE: String = "groupRemoved"
    val CHAT_GET_USER_DETAIL: String = "getUserInfo"
    val CHAT_CHANGE_USER_ONLINE_STATUS: String = "changeUserOnlineStatus"
    val ON_TEST: String = "onTest"
    val CHAT_LOGIN: String = "login"
    val DISCONNECT: String = "disconnect"


    /*for chat status code */
    val USER_TYPE_ME: String = "me"
    val USER_TYPE_OTHER: String = "other"

    /**
     * Codes run as text from "0" to "12"; STATUS_READ and STATUS_SENT both hold "1", so a stored
     * "1" alone cannot tell read from sent.
     */
    val STATUS_UNREAD: String = "0"
    val STATUS_READ: String = "1"
    val STATUS_SENT: String = "1"
    val STATUS_UNSEND: String = "2"
    val STATUS_START_UPLOADING: String = "3"
    val STATUS_SENDING_FAILED: String = "4"
    val STATUS_UPLOADED: String = "5"
    val STATUS_UPLOADING_CANCELED: String = "6"
    val STATUS_WAIT_FOR_DOWNLOAD: String = "7"
    val STATUS_DOWNLOADED: String = "8"
    val STATUS_DOWNLOAD_FAILED: String = "9"
    val STATUS_DOWNLOADING: String = "10"
    val STATUS_WAIT_FOR_UPLOADING: String = "11"
    val STATUS_DOWNLOADING_CANCELED: String = "12"


    /*for message type like text image file*/
    val MESSAGE_TYPE_TEXT: String = "msg"
    val MESSAGE_TYPE_DOC: String = "doc"
    /**
     * Holds the same "doc" as MESSAGE_TYPE_DOC, so the two compare equal.
     */
    val MESSAGE_TYPE_DOC_TYPE: String = "doc"
    val MESSAGE_TYPE_IMAGE: String = "image"
    val MESSAGE_TYPE_GIF: String = "gif"
    /**
     * One comma-separated string, not a list, whose entries include the values of
     * MESSAGE_TYPE_IMAGE and MESSAGE_TYPE_GIF.
     */
    val MESSAGE_TYPE_IMAGE_TYPES: String = "image,jpeg,jpg,png,gif"
    val MESSAGE_TYPE_PDF: String = "pdf"
    val MESSAGE_TYPE_ZIP: String = "zip"
    val MESSAGE_TYPE_AUDIO: String = "audio"

    /*for chat type like group or any other*/
    val CHAT_TYPE_USER: String = "user"
    val CHAT_TYPE_GROUP: String = "squads"

    /* for the success 1 success  0  fail */
    val SUCCESS_1: String = "1"
    val SUCCESS_0: String = "0"


    /*for push notification keys*/
    val PN_NOTIFICATION_ID: String = "notification_id"
    val PN_TOKEN: String = "token"
    val PN_USER_ID: String = "user_id"
    val PN_USER_NAME: String = "user_name"
    val PN_TO_ID: String = "to_id"
    val PN_GROUP_ID: String = "group_id"
    val PN_TO_NAME: String = "to_name"
    val PN_FROM_ID: String = "from_id"
    val PN_FROM_NAME: String = "from_name"
    val PN_UUID: String = "uuid"
    val PN_LAST_TIME: String = "last_time"
    val PN_MESSAGE: String = "message"
    val PN_MESSAGE_TYPE: String = "msg_type"
    val PN_USER_TYPE: String = "user_type"
    val PN_CHAT_TYPE: String = "chat_type"
    val PN_SQUAD_TYPE: String = "squad_type"
    val PN_DATE_TIME: String = "created_at"
    val PN_CURRENT_TIME: String = "current_time"
    val PN_PROFILE_IMAGE: String = "profile_image"
    val PN_FILE: String = "file"
    val PN_FILE_NAME: String = "file_name"
    val PN_DEVICE_KEY: String = "device_key"


    /*for the send broadcast */
    val CHAT_MESSAGE_RECEIVER: String = "ChatMessageReceiver"
    val CHAT_MESSAGE_RECEIVER_LIST: String = "ChatMessageReceiverList"
    val CHAT_LOCAL_NOTIFICATION: String = "CHAT_LOCAL_NOTIFICATION"

}
