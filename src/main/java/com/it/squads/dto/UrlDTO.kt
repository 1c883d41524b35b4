/*
 * Holds one app-settings response parsed by Gson: base_url and image-related strings, an update
 * notice, admin chat details, welcome slides and two name lists. Gson builds it through the
 * implicit no-argument constructor, so every initializer runs first and only keys present in the
 * JSON overwrite them. Absent keys leave "", null or 24 in place. WelcomeSlide and DisputeTopic
 * are declared inner, so each of their instances belongs to an outer UrlDTO.
 */
package com.it.squads.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UrlDTO {
    /**
     * @return base_url
     */
    @SerializedName("base_url")
    var baseUrl = ""

    @SerializedName("message")
    var message: String = ""

    /**
     * @return user_image
     */
    @SerializedName("user_image")
    var userImage = ""

    /**
     * @return category_image
     */
    @SerializedName("category_image")
    var category = ""

    /**
     * @return chat_image
     */
    @SerializedName("chat_image")
    @Expose
    var chatImage = ""

    /**
     * @return is_updates_android
     */
    @SerializedName("is_updates_android")
    var isUpdateAndroid : String=""

    /**
     * @return update_msg
     */
    @SerializedName("update_msg")
    var updateMessage : String=""
    /**
     * @return isAddressUpdated
     */
    @SerializedName("isAddressUpdated")
    @Expose
    var isAddressUpdated = ""

    /**
     * @return expiry_status
     */
    @SerializedName("expiry_status")
    @Expose
    var expiryStatus = ""

    /**
     * @return expiry_time
     */
    @SerializedName("expiry_time")
    @Expose
    var expireTime = 24

    /**
     * @return admin_id
     */
    @SerializedName("admin_id")
    @Expose
    var adminChatId: String = ""

    /**
     * @return admin_name
     */
    @SerializedName("admin_name")
    @Expose
    var adminChatName: String = ""

    /**
     * @return admin_image
     */
    @SerializedName("admin_image")
    @Expose
    var adminChatImage: String = ""

    @Expose
    /*it is use for admin chat */
    @SerializedName("admin_url")
    var adminUrl: String = ""

    /**
     * These three lists stay null, not empty, when their key is missing, so callers must
     * null-check before iterating.
     */
    @SerializedName("welcome_slider")
    @Expose
    var welcomeSlide: List<WelcomeSlide>? = null

    /**
     * @return education
     */
    @SerializedName("education")
    @Expose
    var education: List<DisputeTopic>? = null

    /**
     * @return doc_type
     */
    @SerializedName("doc_type")
    @Expose
    var docTypeChat: List<DisputeTopic>? = null

    /**
     * @return is_instagram
     */
    @SerializedName("is_instagram")
    @Expose
    var isInstagram: String = ""



    /**
     * Every slide field defaults to "", so a slide object missing a key still yields non-null
     * strings.
     */
    inner class WelcomeSlide {
        /**
         * @return title
         */
        @SerializedName("title")
        @Expose
        var title = ""

        /**
         * @return content
         */
        @SerializedName("content")
        @Expose
        var content = ""

        /**
         * @return image
         */
        @SerializedName("image")
        @Expose
        var image = ""
    }

    /**
     * content is read from the JSON key "name". Unlike the other strings here it is nullable and
     * stays null when that key is absent.
     */
    inner class DisputeTopic {
        /**
         * @return name
         */
        @SerializedName("name")
        @Expose
        var content: String? = null
    }
}
