/*
 * Receives Firebase Cloud Messaging data messages and turns each one into a system notification or
 * a direct launch of MainActivity. onMessageReceived calls WakeLocker.acquire and passes the data
 * map to reactToNotification. That method stops if the stored user has notificationStatus "no",
 * ignores messages without a type key, and copies the data into a HashMap. A logout message opens
 * MainActivity at once when the app is in the foreground. Every other message goes to
 * sendNotification. reactToNotification sets appSession on each message, and sendNotification
 * reads it afterwards, so that order must be kept.
 */
package com.it.squads.fcm

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.util.AppSession
import com.it.squads.util.BaseInterface
import com.it.squads.util.WakeLocker

class MyFirebaseMessagingService : FirebaseMessagingService(), BaseInterface {

    var mContext: Context? = null
    internal var appSession: AppSession? = null
    internal var intent: Intent? = null
    internal var bundle: Bundle? = null
    /**
     * This id is fixed for every notify call, so a new notification replaces the one still showing
     * instead of stacking.
     */
    private val notificationId = 1012

    /**
     * Reads the token from FirebaseInstanceId rather than from the parameter and stores it in
     * AppSession. A null token throws at !!, and the error is caught and printed.
     */
    override fun onNewToken(token: String?) {
        try {
            val fcmToken: String = FirebaseInstanceId.getInstance().token!!
            AppSession.getInstance(this).fcmToken = fcmToken
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        WakeLocker.acquire(applicationContext)
        reactToNotification(applicationContext, remoteMessage!!.data)
    }

    private fun reactToNotification(context: Context, data: Map<String, String>) {

        // Any exception, including a missing user in AppSession, is caught and printed here, so
        // the message is dropped without a notification.
        try {
            mContext = context
            appSession = AppSession.getInstance(mContext!!)

            //To check whether user want to allow notification or not
            if (appSession!!.user!!.notificationStatus == "no") {
                // User don't want to show notification
                return
            }

            if (data.containsKey("type")) {

                // The immutable data is copied into a HashMap because HashMap is Serializable and
                // can be put into an Intent extra.
                val map = HashMap<String, String>()

                for ((key, value) in data) {
                    map[key] = value
                }

                // In the background a logout becomes a notification like any other. In the
                // foreground MainActivity is started directly with the data attached.
                if (map["type"] == "logout") {

                    if (isAppIsInBackground(applicationContext)) {
                        createNotificationChannel()
                        sendNotification(map)
                    } else {
                        context.startActivity(getPopupIntent(context, map))
                    }

                } else {
                    sendNotification(map)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns false when a foreground process includes this package. On API 21 and later it scans
     * runningAppProcesses for IMPORTANCE_FOREGROUND entries whose pkgList contains the package
     * name. On older versions it compares the package of the top activity in the most recent task.
     */
    private fun isAppIsInBackground(context: Context): Boolean {
        var isInBackground = true
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            val runningProcesses = am.runningAppProcesses
            for (processInfo in runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (activeProcess in processInfo.pkgList) {
                        if (activeProcess == context.packageName) {
                            isInBackground = false
                        }
                    }
                }
            }
        } else {
            val taskInfo = am.getRunningTasks(1)
            val componentInfo = taskInfo[0].topActivity
            if (componentInfo!!.packageName == context.packageName) {
                isInBackground = false
            }
        }

        return isInBackground
    }

    /**
     * On API 26 and later the channel is deleted and created again under the same id, so every
     * call reapplies high importance and the current app name.
     */
    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val description = "description"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = description
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = ContextCompat.getSystemService(
                this,
                NotificationManager::class.java
            )?: throw NullPointerException()

            // Deleting first matters because createNotificationChannel does not replace the
            // importance of a channel that already exists.
            notificationManager.deleteNotificationChannel(channel.id)
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun sendNotification(data: HashMap<String, String>) {
        try {
            createNotificationChannel()
            val intent = Intent(this, MainActivity::class.java)
            // The default notification sound is used only when the stored user's notificationSound
            // is "yes". On API 26 and later the channel's own settings decide the sound.
            val alarmSound = if (appSession!!.user!!.notificationSound == "yes") {
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            } else {
                Uri.parse("")
            }
            val notificationManager = NotificationManagerCompat.from(this)
            val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        resources,
                        R.mipmap.ic_launcher_round
                    )
                )
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(alarmSound!!)
                .setAutoCancel(true)
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top of the stack,
            // delivering this intent to it instead of creating a new instance.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("notification_data", data)
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent, and its extras are replaced by the latest data.
            val pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            if (data.containsKey("title")) {
                notificationBuilder.setTicker(data["title"])

                // For example, type OFFLINE_MSG, title "New message" and from_name "Support" give
                // the title "New message from Support". toLowerCase makes the type check ignore
                // case.
                if (data["type"].toString().toLowerCase() == "offline_msg" && data.containsKey(
                        "from_name"
                    )
                )
                    notificationBuilder.setContentTitle(data["title"] + " from " + data["from_name"])
                else
                    notificationBuilder.setContentTitle(data["title"])
            }
            if (data.containsKey("message")) {

                // Long messages are cut to 100 characters in the collapsed view
                val contentText = if (data["message"].toString().length > 100)
                    data["message"]!!.substring(0, 100)
                else
                    data["message"]

                // The expanded view gets the full message, so a 250-character message shows 100
                // characters when collapsed and all 250 when expanded.
                notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(data["message"]))
                notificationBuilder.setContentText(contentText)
            }
            notificationBuilder.setContentIntent(pi)
            // Without title or message keys the notification is still posted, with only icons,
            // time and the tap action.
            notificationManager.notify(notificationId, notificationBuilder.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the service's context. Setting
     * flags to 0 first ensures no other flag is carried.
     */
    private fun getPopupIntent(context: Context, data: HashMap<String, String>): Intent {

        val intent = Intent(context, MainActivity::class.java)
        intent.flags = 0
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("notification_data", data)
        return intent

    }

    companion object {

        /**
         * createNotificationChannel and the builder must use this same id, or the notification
         * does not appear on API 26 and later.
         */
        private var CHANNEL_ID = "squads"
    }


}
