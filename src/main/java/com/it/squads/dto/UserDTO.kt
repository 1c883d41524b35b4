/*
 * Carries one user record for Gson, mixing fields mapped to snake_case keys through
 * @SerializedName with many plain properties that carry no annotation. Under Gson's default naming
 * the unannotated ones match keys equal to the property name. If the Gson instance excludes fields
 * without @Expose, they are skipped entirely. Because the class has a no-argument constructor,
 * initializers act as fallbacks for missing keys, e.g. maxAge 25, minAge 15, distance 10,
 * statusCode -1 and blockStatus "unblock".
 */
package com.it.squads.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UserDTO {

    /**
     * id reads the "_id" key and is distinct from userId, which reads "user_id"; both default to
     * "".
     */
    @Expose
    @SerializedName("_id")
    var id: String = ""

    /**
     * @return user_id
     */
    @SerializedName("user_id")
    @Expose
    var userId: String = ""

    /**
     * @return image
     */
    @SerializedName("image")
    @Expose
    var imageList = ArrayList<UtilityDTO>()

    /**
     * @return mutual_friends_count
     */
    @SerializedName("mutual_friends_count")
    @Expose
    var mutualFriend: Int = 0

    var date: Long = 0
    var viewType: Int = 0


    var name: String = ""
    var password: String = ""

    var mobile: String = ""
    var age: String = ""
    var gender: String = ""

    /**
     * @return first_name
     */
    @SerializedName("first_name")
    @Expose
    var firstName: String = ""

    /**
     * @return last_name
     */
    @SerializedName("last_name")
    @Expose
    var lastName: String = " "

    @SerializedName("from_id")
    @Expose
    var fromId: String = ""

    var displayName: String = ""
    var email: String = ""

    /**
     * mobileNumber reads "mobile_number" and is separate from the unannotated mobile property.
     * Each is filled only from its own key.
     */
    @SerializedName("mobile_number")
    @Expose
    var mobileNumber: String = ""

    var zodicSigns: String = ""

    var showAge: String = ""
    var notificationKey: String = ""
    var notificationStatus: String = ""
    var notificationSound: String = ""

    var deviceKey: String = ""
    var deviceType: String = ""

    var appVersion: String = ""
    var deviceInfo: String = ""
    var token: String = ""

    var onlineStatus: String = ""
    var about: String = ""
    var location: String = ""

    var message: String = ""

    /**
     * statusCode starts at -1, so -1 remains when the JSON lacks a statusCode key, which sets it
     * apart from a parsed 0.
     */
    var statusCode: Int = -1

    var relationshipStatus: String = ""
    var instagramId: String = ""
    var instagramToken: String = ""
    var instagramPost: String = ""
    var smoke: String = ""
    var drink: String = ""
    var interestedIn: ArrayList<UtilityDTO> = ArrayList<UtilityDTO>()
    var city: String = ""
    var state: String = ""
    var whereYouWork: String = ""
    var education: String = ""
    var whereYouWentToSchool: String = ""
    var activeSquadStatus: String = ""

    var hideProfile: String = ""



    var smokeWeed: String = ""

    var isActive: String = ""
    var singleImage: String = ""
    /**
     * When the keys are absent, the age range falls back to 15 through 25 and distance to 10.
     */
    var maxAge: Int = 25
    var minAge: Int = 15
    var distance: Int = 10
    var socialKey: String = ""
    var socialType: String = ""

    var status: String = ""

    var isSelected: Boolean = false

    var inviteCode: String = ""

    /**
     * @return in_squad
     */
    @SerializedName("in_squad")
    @Expose
    var inSquad: String = ""

    /**
     * @return is_sent
     */

    @Expose
    @SerializedName("is_sent")
    var isSent: String = ""

    /**
     * latitude and longitude are non-null Doubles defaulting to 0.0, so missing coordinates read
     * as 0,0 rather than null.
     */
    var latitude: Double = 0.0

    var longitude: Double = 0.0

    /**
     * @return invitation_id
     */
    @SerializedName("invitation_id")
    @Expose
    var invitationID: String = ""

    /**
     * blockStatus defaults to "unblock" rather than "", so an absent blockStatus key yields
     * "unblock".
     */
    var blockStatus: String = "unblock"
    /**
     * @return is_friend
     */
    @SerializedName("is_friend")
    @Expose
    var isFriend: String = ""

    /**
     * isSeeAll and isSelected are Booleans defaulting to false, while the annotated flags such as
     * isFriend, isMatchSquad and isDelete are Strings defaulting to "".
     */
    var isSeeAll: Boolean = false

    /**
     * @return is_match_squads
     */
    @SerializedName("is_match_squads")
    @Expose
    var isMatchSquad: String = ""

    /**
     * @return is_delete
     */
    @SerializedName("is_delete")
    @Expose
    var isDelete: String = ""
    /**
     * @return is_my_member
     */
    @SerializedName("is_my_member")
    @Expose
    var isMyMember: String = ""

    /**
     * isVerified is an Int defaulting to 0, filled under default naming from a key named
     * isVerified.
     */
    var isVerified: Int = 0
}
