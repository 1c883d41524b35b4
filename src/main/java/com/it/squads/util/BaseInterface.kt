/*
 * Holds the app's shared constants in the companion object of BaseInterface: status and error
 * codes, server base addresses and endpoint path segments, request key names, message,
 * notification and socket event strings, request codes for permissions and image picking, menu ids
 * and storage folder paths. The const val entries are compile-time constants, so callers get the
 * value copied in when they are compiled, and changing one means rebuilding its users. The four
 * online/offline strings are plain var properties instead, the only mutable state here, shared by
 * every reader in the process. Nothing here runs logic or needs a call order.
 */
package com.it.squads.util

interface BaseInterface {

    /**
     * The interface declares nothing to implement; every member lives in this companion and is
     * read as BaseInterface.NAME.
     */
    companion object {
        /**
         * SUCCESS_0 and SUCCESS_400 both hold 400, so a status compared against either matches the
         * same number. SUCCESS_2 is 2, outside the HTTP range and apart from the miscellaneous
         * codes 3, 4 and 5.
         */
        const val SUCCESS_0 = 400
        const val SUCCESS_1 = 200
        const val SUCCESS_2 = 2
        const val SUCCESS_204 = 204

        const val SUCCESS_400 = 400
        const val SUCCESS_409 = 409

        /**
         * These are var, not const, so any code can reassign them, and a new value is seen by
         * every later reader.
         */
        var ONLINE = "online"
        var OFFLINE = "offline"

        /**
         * CONLINE and COFFLINE start with the same text as ONLINE and OFFLINE, but they are
         * separate properties, so reassigning one pair leaves the other pair unchanged.
         */
        var CONLINE = "online"
        var COFFLINE = "offline"


        const val EXIST_USER: String = "exist_user"

        /**
         * The three texts that open with the same lead-in differ only in their last sentence,
         * which says where things went wrong: the response format, data processing or parsing.
         */
        const val UNEXPECTED_RESPONSE =
            "Whoops! Something is happen unexpectedly. Response is not in proper format."
        const val EXCEPTION =
            "Whoops! Something is happen unexpectedly. Exception in data processing."
        const val PARSING_ERROR =
            "Whoops! Something is happen unexpectedly. Exception in data parsing."
        const val SUCCESS_UNKNOWN = "Whoops! Unknown success value"
        const val UNEXPECTED_ERROR = "Whoops! Something is happen unexpectedly. Please try again."

        //Base URL
        const val BASE_URL = "http://appserver.example:8080/baseurl"
        /**
         * CHAT_URL uses the same host as BASE_URL on another port with no path. Neither ends in a
         * slash, so any segment added to either needs its own separator.
         */
        const val CHAT_URL = "http://appserver.example:3001"

        /**
         * The string is a whole header line in "Name: value" form, and the header it names is
         * Accept.
         */
        const val HEADER_CONTENT_TYPE = "Accept: application/x-www-form-urlencoded"

        const val MY_MATCH = "my_match"
        const val IS_FROM_NAV ="isFromNav"
        //Parameter name
        const val PN_ID = "_id"
        /**
         * A key's text does not always follow its constant's name (PN_IS_ACTIVE is are_active,
         * PN_WENT_SCHOOL is school), so match fields by the value, not the name.
         */
        const val PN_TYPE = "type"
        const val PN_APP_VERSION = "app_version"
        const val PN_TOKEN = "token"
        const val PN_PASSWORD = "password"
        const val PN_CODE = "code"
        const val PN_STATUS = "status"
        const val PN_IS_ACTIVE = "are_active"
        const val PN_FIRST_NAME = "first_name"
        const val PN_LAST_NAME = "last_name"
        const val PN_NAME = "name"
        const val PN_EMAIL = "email"
        const val PN_MOBILE_NUMBER = "mobile_no"
        const val PN_GENDER = "gender"
        const val PN_PROFILE_IMAGE = "profile_image"
        const val PN_IMAGE = "image"
        const val PN_REASON = "reason"
        const val PN_TITLE = "title"
        const val PN_DESCRIPTION = "description"
        const val PN_ABOUT = "about"
        const val PN_SQUAD_USERS = "squads_users"
        const val PN_FROM = "from"
        const val PN_SMOKE = "is_smoke"
        const val PN_DRINK = "is_drink"
        const val PN_TO_SQUAD = "to_squad"
        const val PN_OFFSET = "offset"
        const val PN_LIMIT = "limit"
        /**
         * json_data and json_data1 are distinct keys, and each is sent or read only under its
         * exact text.
         */
        const val PN_JSON_DATA = "json_data"
        const val PN_JSON_DATA1 = "json_data1"
        const val PN_SQUAD_ID = "squad_id"
        const val PN_SQUAD_USERS_ID = "squad_users_id"
        const val PN_TO_ID = "to_id"
        const val PN_SOCIAL_KEY = "social_key"
        const val PN_LOCATION = "location"
        const val PN_LATITUDE = "latitude"
        const val PN_LONGITUDE = "longitude"
        const val PN_SQUAD_LOCATION = "squad_location"
        const val PN_SQUAD_LOCATION_LAT = "squad_location_lat"
        const val PN_SQUAD_LOCATION_LONG = "squad_location_long"
        const val PN_LOCATION_LAT = "location_lat"
        const val PN_LOCATION_LONG = "location_long"
        const val PN_DISTANCE = "distance"
        const val PN_MOBILE_NUMBERS = "mobile_numbers"
        /**
         * PN_MOBILE_NUMBER_ is mobile_number and PN_MOBILE_NUMBER is mobile_no, so the two send
         * different fields. PN_MOBILE_NUMBERS is a third key.
         */
        const val PN_MOBILE_NUMBER_ = "mobile_number"
        const val PN_USER_JSON = "users_json"
        const val PN_CATEGORY_ID = "category_id"
        const val PN_CATEGORY_NAME = "category_name"
        const val PN_WENT_SCHOOL = "school"
        const val PN_RELATIONSHIP_STATUS = "relationship_status"
        const val PN_WORK = "where_you_work"
        const val PN_NOTIFICATION_KEY = "notification_key"
        const val PN_DEVICE_KEY = "device_key"
        const val PN_DEVICE_TYPE = "device_type"
        const val PN_DEVICE_INFO = "device_info"
        const val PN_NOTIFICATION_STATUS = "notification_status"
        const val PN_SMOKE_WEED = "smoke_weed"
        const val PN_ZODIAC_SIGN = "sign"
        const val PN_ADDRESS = "address"
        const val PN_CITY = "city"
        const val PN_STATE = "state"
        const val PN_STREET_NO = "street_no"
        const val PN_AGE = "age"
        const val PN_MATCH_SQUADS = "match_squads"
        const val PN_INTERESTED_IN = "interested_in"
        const val PN_EDUCATION = "education"
        const val PN_MIN_AGE = "min_age"
        const val PN_MAX_AGE = "max_age"
        const val PN_IS_SHOW_AGE = "show_age"
        const val PN_IS_HIDE_PROFILE = "hide_profile"
        /**
         * This holds the same text as PN_NOTIFICATION_STATUS, so the two constants can be used
         * interchangeably and give the same key.
         */
        const val PN_IS_NOTIFICATION_STATUS = "notification_status"
        const val PN_IS_NOTIFICATION_SOUND = "notification_sound"
        const val PN_SOCIAL_TYPE = "social_type"
        const val PN_INSTAGRAM_ID = "instagram_id"
        const val PN_INSTAGRAM_TOKEN = "instagram_token"
        const val PN_INSTAGRAM_LINK = "instagram_link"
        const val PN_INSTAGRAM_POST = "instagram_post"
        const val PN_SEARCH = "search"
        const val PN_USER_TYPE = "user_type"
        const val PN_DELETED = "deleted"
        const val PN_NOTIFICATION_TYPE = "notification_type"
        const val PN_NOTIFICATION_ID = "notification_id"
        const val PN_ADD_FREND = "add_fremd"
        const val PN_REJECTED = "rejected"
        const val PN_ACCEPTED = "accepted"
        const val PN_DELETE_ALL = "delete_all"
        const val PN_EDIT_SQUAD = "edit_squad"
        const val PN_UPDATE = "update"

        //Message type
        const val SINGLE = "single"
        /**
         * These values are lowercase, so a case-sensitive comparison with "Yes" or "NO" would not
         * match YES or NO.
         */
        const val PRIMARY = "primary"
        const val INVITE = "invite"
        const val ADD = "add"
        const val REQUEST = "request"
        const val BLOCK = "block"
        const val MY_SQUAD = "my_squad"
        const val MY_FRIEND = "my_friend"
        const val NO = "no"
        const val YES = "yes"
        const val SECONDARY = "secondary"

        //Call Service parameter value
        const val PRIVACY_POLICY = "privacy_policy"
        const val STANDARD_ULR = "standard_url"
        const val TERM_CONDITION = "terms_condition"
        const val SUPPORT = "support"
        /**
         * ABOUT_APP has the same text as PN_ABOUT, and SUPPORT the same as WS_SUPPORT, so
         * comparing by value cannot tell these pairs apart.
         */
        const val ABOUT_APP = "about"

        /**
         * These hold spaces and an apostrophe and must be compared exactly as written.
         */
        const val IN_A_RELATIONSHIP = "in a relationship"
        const val ITS_COMPLICATED = "it's complicated"
        const val SOCIALLY = "socially"


        //Web Service Urls
        const val WS_BASE_URL = "baseurl"
        /**
         * Segments have no leading slash, and BASE_URL has no trailing one. For example, joining
         * BASE_URL and WS_LOGIN with no separator runs baseurl straight into user-login.
         * WS_BASE_URL equals the last path segment of BASE_URL.
         */
        const val WS_REGISTRATION = "register"
        const val WS_LOGIN = "user-login"
        const val WS_SEND_OTP = "send-otp"
        const val WS_FORGOT_PASSWORD = "forgot-password"
        const val WS_NEW_PASSWORD = "new-password"
        const val WS_CHANGE_PASSWORD = "change-password"
        const val WS_CATEGORIES_LIST = "categories-list"
        const val WS_PAGE = "pages"
        const val WS_ADD_SQUADS = "add-squads"
        const val WS_ADD_SOCIAL = "add-social"
        const val WS_MY_SQUAD_LIST = "my-squads-list"
        const val WS_MY_SQUAD_CHAT_LIST = "my-squads-chat-list"
        const val WS_SQUAD_CHAT_LIST = "chat-squads-list"
        const val WS_SQUADS_LIST = "squads-list"
        const val WS_LIKE_SQUADS = "like-squads"
        const val WS_SQUAD_DETAIL = "squad-details"
        const val WS_MY_SQUAD_DETAILS = "my-squad-details"
        const val WS_LEAVE_SQUAD = "leave-squad"
        const val WS_USER_LIST = "user-list"
        const val WS_FRIEND_LIST = "friend-list"
        const val WS_USER_DETAIL = "user-details"
        const val WS_SEND_INVITATION = "send-invitation"
        const val WS_MOBILE_INVITATION = "mobile-invitation"
        const val WS_NOTIFICATION_LIST = "notification-list"
        const val WS_UPDATE_INVITATION_STATUS = "update-invitation-status"
        const val WS_INVITATION_LIST = "invitations-list"
        const val WS_INVITE_FRIEND_LIST = "invite-friend-list"
        const val WS_ADD_FRIEND_LIST = "add-friend-list"
        const val WS_UPLOAD_IMAGE = "upload-image"
        const val WS_EDIT_PROFILE = "edit-profile"
        const val WS_EDIT_SQUADS = "edit-squads"
        const val WS_ABOUT_APP = "about-app"
        const val WS_SUPPORT = "support"
        const val WS_FAQ = "faq"
        const val WS_SAVE_FILTERS = "save-filters"
        const val WS_MY_MATCH_SQUAD_LIST = "my-match-squads-list"
        const val WS_MY_MATCH_SQUAD_DETAILS = "my-match-squad-details"
        const val WS_UNMATCH_SQUAD = "unmatch-squad"
        const val WS_INTERESTED_IN = "interested-in"
        const val WS_REPORT_USER = "report-user"
        const val WS_ADD_RATING = "add-rating"
        /**
         * WS_BLOCK_USER and WS_UNBLOCK_USER use underscores while the other segments use hyphens,
         * so their text cannot be built from the same pattern.
         */
        const val WS_BLOCK_USER = "block_user"
        const val WS_UNFRIEND = "unfriend"
        const val WS_UPDATE_MOBILE_NUMBER = "update-mobile-number"
        const val WS_DELETE_USER = "delete-user"
        const val WS_DELETE_NOTIFICATION = "delete-notification"
        const val WS_CHAT_HISTORY = "user-chat-history"
        const val WS_CHAT_HISTORY_DELETE = "customer/confirm-pay"
        const val WS_UNBLOCK_USER = "unblock_user"
        const val WS_CHAT_DETAIL = "chat-detail"

        //Miscellaneous
        const val BASE_URL_MISSING = 5
        /**
         * 404 and 500 match HTTP statuses, while 3, 4 and 5 stay below any HTTP code. SERVER_ERROR
         * (404) is apart from both 400 values above.
         */
        const val NETWORK_ERROR = 3
        const val USER_INFO_MISSING = 4
        const val SERVER_ERROR = 404
        const val SERVER_ERROR_500 = 500
        const val ANDROID = "android"
        const val COURIER = "courier"
        const val THUMBNAIL_URL = "thumbnail_url"

        //ACTIONS
        const val SHOW_ERROR = -1
        /**
         * Being negative, these two cannot collide with any status, request code or menu id
         * defined here.
         */
        const val HIDE_ERROR = -2

        //Permission request code
        const val WRITE_EXTERNAL_STORAGE = 1003
        /**
         * The request codes here are all different from one another and from the picker codes
         * 111–115. All are non-negative and below 65536, the range Android's fragment-backed
         * request codes accept.
         */
        const val READ_EXTERNAL_STORAGE = 1002
        const val ACCESS_NETWORK_STATE = 1005
        const val REQUEST_PERMISSION_SETTING = 1000
        const val PHONE_CALLS = 1004
        const val CAMERA_PERMISSION = 1007
        const val UPDATE_LOCATION_REQUEST_CODE = 11001
        const val LOCATION_PERMISSION = 1008
        const val CONTACT_PERMISSION = 1009
        const val PHONE_STATE = 1006
        const val REQUEST_CODE_ON_ACTIVITY_RESULT_ADDRESS = 9095

        //Crop Image
        const val GALLERY : Int = 111
        /**
         * These picker codes run from 111 to 115 with no gaps.
         */
        const val CAMERA: Int = 112
        const val CROP: Int = 113
        const val PDF: Int = 114
        const val DOC: Int = 115
        const val FILE_DIRECTORY = "/Squads/Camera"

        //Filter screen
        const val MALE = "male"
        /**
         * The first three are lowercase single words. PREFER_NOT_TO_SAY is capitalized and has
         * spaces, so it needs an exact, case-sensitive comparison.
         */
        const val FEMALE = "female"
        const val OTHER = "other"
        const val PREFER_NOT_TO_SAY = "Prefer not to say"

        //Home menu Id's
        const val MENU_HOME = 0
        /**
         * The ids cover 0 to 12 with no gaps or repeats, thirteen entries in all.
         */
        const val MENU_CREATE_SQUAD = 1
        const val MENU_SEARCH = 2
        const val MENU_MY_MATCHED_SQUADS = 3
        const val MENU_SETTINGS = 4
        const val MENU_NOTIFICATION = 5
        const val MENU_LOGOUT = 6
        const val MENU_ABOUT_US = 7
        const val MENU_MY_SQUADS = 8
        const val MENU_CHAT = 9
        const val MENU_FILTER = 10
        const val MENU_MY_PROFILE = 11
        const val MENU_INVITE_FRIEND = 12

        //DeepLinking parameter
        const val DEEP_LINKING = "deep_linking"
        /**
         * USER has the same text as NT_USER, so a "user" value matches both.
         */
        const val USER = "user"
        const val SQUADS = "squads"
        const val FROM_ID = "from_id"
        const val INVITATION_ID = "invitation_id"

        //Start Socket Chat And Socket Notification
        const val NEW_MESSAGE = "new_message"
        /**
         * OFFLINE_MSG is uppercase, while NT_OFFLINE_CHAT is offline_msg in lowercase, so a
         * case-sensitive check tells them apart and a case-insensitive one does not.
         */
        const val STOP_TYPING = "stop_typing"
        const val OFFLINE_MSG = "OFFLINE_MSG"
        const val DATA_UPDATE = "data_detail_update"
        const val TYPING = "typing"
        const val MESSAGE_TYPE = "message_type"

        //Start Notification Message Type
        const val NOTIFICATION = "notification"
        const val NT_ADD_SQUAD = "add_squad"
        const val NT_DELETE_SQUAD = "delete_squad"
        const val NT_LEAVE_SQUAD = "leave_squad"
        const val NT_ADMIN = "admin"
        /**
         * NT_MY_SQUAD has the same text as MY_SQUAD, so a notification type and a message type can
         * share one value.
         */
        const val NT_MY_SQUAD = "my_squad"
        const val NT_MATCH_SQUAD = "match"
        const val NT_LOGOUT = "logout"
        const val NT_LIKE_SQUAD = "like_squad"
        const val NT_SQUAD = "squad"
        const val NT_USER = "user"
        const val NT_OFFLINE_CHAT = "offline_msg"
        const val NOTIFICATION_TYPE_CHAT = "socket_chat"
        const val NOTIFICATION_DATA = "notification_data"

        /**
         * These share the /Squads prefix with FILE_DIRECTORY, so once joined to the same root they
         * sit side by side as sibling folders.
         */
        const val IMAGE_DIRECTORY_CROP = "/Squads/Crop"
        const val IMAGE_DIRECTORY_COMPRESS = "/Squads/Compress"
        const val IMAGE_DIRECTORY_SEND = "/Squads/send"
        const val IMAGE_DIRECTORY_RECEIVE = "/Squads/Receive"
        /**
         * Unlike BASE_URL and CHAT_URL, this value uses https and ends with a slash, and that
         * trailing slash is part of the text compared.
         */
        const val INSTAGRAM_REDIRECT_URL = "https://appserver.example/"
    }
}
