/*
 * Holds the notification settings that UploadService reads for each upload. The texts default to
 * empty and the icon to the platform upload icon, so a config with nothing set still produces a
 * notification.
 */
package com.it.squads.chat.upload

import android.content.Intent

/**
 * What the notification of an upload shows while it runs and when it ends; each setter returns
 * this config so calls can be chained.
 */
class UploadNotificationConfig {

    internal var iconResource = android.R.drawable.ic_menu_upload
    internal var titleText = ""
    internal var inProgressText = ""
    internal var completedText = ""
    internal var errorText = ""
    /**
     * When true, a completed upload's notification is removed instead of being updated.
     */
    internal var clearOnSuccess = false
    /**
     * Wrapped in an immutable PendingIntent for every state of the notification, progress
     * included.
     */
    internal var clickIntent: Intent? = null
    /**
     * Applied as auto-cancel only to the completed and error notifications.
     */
    internal var clearOnClick = false
    /**
     * Adds the default sound only to the final completed or error notification.
     */
    internal var ringTone = false

    fun setIcon(icon: Int): UploadNotificationConfig = apply { iconResource = icon }

    fun setTitle(title: String): UploadNotificationConfig = apply { titleText = title }

    fun setInProgressMessage(message: String): UploadNotificationConfig = apply { inProgressText = message }

    fun setCompletedMessage(message: String): UploadNotificationConfig = apply { completedText = message }

    fun setErrorMessage(message: String): UploadNotificationConfig = apply { errorText = message }

    fun setAutoClearOnSuccess(clear: Boolean): UploadNotificationConfig = apply { clearOnSuccess = clear }

    fun setClickIntent(intent: Intent): UploadNotificationConfig = apply { clickIntent = intent }

    fun setClearOnAction(clear: Boolean): UploadNotificationConfig = apply { clearOnClick = clear }

    fun setRingToneEnabled(enabled: Boolean): UploadNotificationConfig = apply { ringTone = enabled }
}
