/*
 * Holds one server notification. Gson maps each annotated property from its snake_case key, and
 * the timestamp and count are kept as raw strings.
 */
package com.it.squads.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class NotificationDTO {
    @SerializedName("_id")
    @Expose
    var id: String = ""
    @SerializedName("user_to_id")
    @Expose
    var userToId: String = ""
    @SerializedName("squad_id")
    @Expose
    var squadId: String = ""
    @SerializedName("title")
    @Expose
    var title: String = ""
    @SerializedName("user_from_id")
    @Expose
    var userFromId: String = ""
    @SerializedName("package_id")
    @Expose
    var packageId: String = ""
    @SerializedName("notification_type")
    @Expose
    var type: String = ""
    @SerializedName("status")
    @Expose
    var status: String = ""
    @SerializedName("created_at")
    @Expose
    var createdAt: String = ""
    /**
     * This is a string, so callers must parse it before doing arithmetic. It is empty when the key
     * is absent.
     */
    @SerializedName("notification_count")
    @Expose
    var notificationCount: String = ""
    @SerializedName("message")
    @Expose
    var message: String = ""
    var statusCode = -1
    var isSelected: Boolean = false

}
