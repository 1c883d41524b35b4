/*
 * Runs the chat socket connection as a started Android service: each start command reads the
 * session and stops everything when no user or token exists. Otherwise it registers event
 * listeners once, connects, and logs in over the socket. Socket events are re-posted to the
 * main-looper handler, where incoming messages are saved to the database on an IO thread and
 * either pushed to the open chat screen or announced with a notification. Typing, group-removal
 * and online-status events reach SingleChat's shared fields only when they belong to the
 * conversation named by SingleChat.chatFromId. The shared isLogin flag ties these together:
 * login() sends only while it is false, a successful acknowledgement sets it, and connect errors,
 * timeouts, disconnects and the idle shutdown clear it.
 */
package com.it.squads.chat.utils

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.text.TextUtils

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.chat.SingleChat
import com.it.squads.chat.database.BaseDB
import com.it.squads.chat.database.entity.MessageDB
import com.it.squads.util.AppController
import com.it.squads.util.AppSession
import com.it.squads.util.BaseInterface
import com.it.squads.util.DateUtilsApp
import com.it.squads.util.Utilities

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.socket.client.Ack
import io.socket.client.Socket
import io.socket.emitter.Emitter

import org.json.JSONObject

/**
 * A started-only service that owns the socket taken from AppController and reacts to its events;
 * it also implements BaseInterface.
 */
class ChatService : Service, BaseInterface {
    companion object {
        /**
         * Lives in the companion, so it is shared by every instance of this service; it is read
         * and written both on the main thread and inside socket callbacks.
         */
        var isLogin = false
        /**
         * Channel id used both when creating the notification channel and when building each
         * notification, so the two must stay equal.
         */
        private val CHANNEL_ID = "Squads"
    }

    internal var appSession: AppSession? = null
    internal var dbHelper: BaseDB? = null
    internal var app: AppController? = null
    private var mSocket: Socket? = null
    private var utilities: Utilities? = null
    /**
     * Every chat notification is posted with this same id, so a newer message replaces the
     * notification already shown instead of adding another.
     */
    private val notificationId = 99
    /**
     * Bound to the main looper, so every socket listener body posted here runs on the main thread
     * rather than on the socket's own thread.
     */
    internal var mHandler: Handler = Handler(Looper.getMainLooper())

    constructor() : super() {

    }

    /**
     * Returning null means clients cannot bind; the service is driven only through start commands.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Runs on every start request and re-reads all the singletons each time, so state held from an
     * earlier start is refreshed here.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        try {
            appSession = AppSession.getInstance(applicationContext)
            utilities = Utilities.getInstance(applicationContext)
            dbHelper = BaseDB.getInstance(baseContext)
            app = application as AppController
            mSocket = app!!.socket
            // With no logged-in user or an empty token there is nothing to authenticate with, so
            // the service stops, drops the socket and returns early.
            if (appSession!!.user == null || TextUtils.isEmpty(appSession!!.user!!.token)) {
                utilities!!.stopChatService()
                if (mSocket != null) {
                    mSocket!!.disconnect()
                    mSocket = null
                }
                return Service.START_NOT_STICKY
            }
            // A connected socket still goes through connectSocket() so missing listeners are
            // added; login() itself returns early when isLogin is already true. A socket that is
            // not connected is reconnected only while isLogin is false.
            if (mSocket != null) {
                if (mSocket!!.connected()) {
                    connectSocket()
                    login()
                } else {
                    if (!isLogin) {
                        connectSocket()
                        login()
                    }
                }
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                utilities!!.startChatService(false)
            }
            // Once the stored lastActiveTime exceeds 10 and the app is not in the foreground, the
            // socket is dropped, isLogin is cleared so the next start logs in again, and the
            // service stops.
            if (appSession!!.lastActiveTime > 10 && !AppController.isApplicationInForeground()) {
                if (mSocket != null) {
                    mSocket!!.disconnect()
                    mSocket = null
                    isLogin = false
                }
                utilities!!.stopChatService()
            }
            // Every path returns START_NOT_STICKY, so the system does not recreate the service on
            // its own after killing it; a new start request is needed.
            return Service.START_NOT_STICKY
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return Service.START_NOT_STICKY
    }

    /**
     * Each listener is added only when the event has no listener at all, so calling this on every
     * start command does not stack duplicate handlers. Any listener already on that event, from
     * anywhere, suppresses the add. The socket connects only after all listeners are in place.
     */
    private fun connectSocket() {
        if (!mSocket!!.hasListeners(Socket.EVENT_CONNECT_ERROR)) {
            mSocket!!.on(Socket.EVENT_CONNECT_ERROR, onConnectError)
        }
        if (!mSocket!!.hasListeners(Socket.EVENT_CONNECT_TIMEOUT)) {
            mSocket!!.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectTimeout)
        }
        if (!mSocket!!.hasListeners(Socket.EVENT_CONNECT)) {
            mSocket!!.on(Socket.EVENT_CONNECT, onConnect)
        }
        if (!mSocket!!.hasListeners(Socket.EVENT_RECONNECT)) {
            mSocket!!.on(Socket.EVENT_RECONNECT, onReconnect)
        }
        if (!mSocket!!.hasListeners(Socket.EVENT_DISCONNECT)) {
            mSocket!!.on(Socket.EVENT_DISCONNECT, onDisconnect)
        }
        if (!mSocket!!.hasListeners(Constants.CHAT_PRIVATE_MESSAGE)) {
            mSocket!!.on(Constants.CHAT_PRIVATE_MESSAGE, onPrivateMessage)
        }
        if (!mSocket!!.hasListeners(Constants.CHAT_PRIVATE_TYPING)) {
            mSocket!!.on(Constants.CHAT_PRIVATE_TYPING, onPrivateTyping)
        }
        if (!mSocket!!.hasListeners(Constants.CHAT_CHANGE_USER_ONLINE_STATUS)) {
            mSocket!!.on(Constants.CHAT_CHANGE_USER_ONLINE_STATUS, onChangeUserOnlineStatus)
        }
        if (!mSocket!!.hasListeners(Constants.ON_TEST)) {
            mSocket!!.on(Constants.ON_TEST, onTest)
        }
        if (!mSocket!!.hasListeners(Constants.CHAT_STOP_PRIVATE_TYPING)) {
            mSocket!!.on(Constants.CHAT_STOP_PRIVATE_TYPING, onStopPrivateTyping)
        }
        if (!mSocket!!.hasListeners(Constants.CHAT_GROUP_REMOVE)) {
            mSocket!!.on(Constants.CHAT_GROUP_REMOVE, onGroupRemove)
        }
        mSocket!!.connect()
    }

    /**
     * A failed connect clears isLogin, so the next onConnect, onReconnect or start command sends
     * the login again.
     */
    private val onConnectError = Emitter.Listener {
        isLogin = false
        mHandler.post { }
    }

    private val onConnectTimeout = Emitter.Listener {
        isLogin = false
        mHandler.post { }
    }

    /**
     * A fresh connection needs a login; login() runs on the main thread and skips the request if
     * isLogin is still true.
     */
    private val onConnect = Emitter.Listener {
        mHandler.post {
            login()
        }
    }

    /**
     * A reconnect is handled the same way as a first connect.
     */
    private val onReconnect = Emitter.Listener {
        mHandler.post {
            login()
        }
    }

    /**
     * Clearing isLogin on disconnect is what lets the login be sent again after onConnect or
     * onReconnect.
     */
    private val onDisconnect = Emitter.Listener {
        isLogin = false
        mHandler.post { }
    }

    /**
     * The first event argument is parsed into a MessageDB; a null parse result drops the event.
     * Any exception, including the groupId!! below on a null groupId, is caught and the message is
     * dropped.
     */
    private val onPrivateMessage = Emitter.Listener { args ->
        mHandler.post {
            try {
                log(javaClass.name, Constants.CHAT_PRIVATE_MESSAGE + " RESPONSE : " + args[0].toString())
                val message = NodeJSDAO().parseMessageResponse(args[0].toString())
                if (message == null) {
                    log(javaClass.name, "message null : $message")
                    return@post
                }
                // userId is set to the signed-in user's id, and the row is marked as coming from
                // another user before it is saved.
                message.userType = Constants.USER_TYPE_OTHER
                message.userId = appSession!!.user!!.id
                log(javaClass.name, "message : " + message.message + " with chatFromId : " + SingleChat.chatFromId + " friendId : " + message.fromId + " groupId : " + message.groupId + " and message type : " + message.messageType)

                // Group messages are keyed by the group and direct messages by the sender: groupId
                // "g3" gives "g3", while an empty groupId with fromId "u7" gives "u7".
                val conversationId = if (message.groupId!!.isNotEmpty()) message.groupId else message.fromId
                // This branch handles a message for the conversation SingleChat currently points
                // at.
                if (conversationId == SingleChat.chatFromId) {
                    // Echoes of the user's own messages are ignored, so they are neither saved nor
                    // shown twice.
                    if (message.fromId == appSession!!.user!!.id) {
                        return@post
                    }
                    // Non-text messages wait for their file to download. Text is marked read at
                    // once because its conversation is the one open.
                    if (message.messageType != Constants.MESSAGE_TYPE_TEXT) {
                        message.status = Constants.STATUS_WAIT_FOR_DOWNLOAD
                    } else {
                        message.status = Constants.STATUS_READ
                    }
                    // The insert runs on an IO thread and its id is delivered on the main thread,
                    // so the database is never touched on the main looper.
                    val observable = Observable.create(ObservableOnSubscribe<Long> { emitter ->
                        log(javaClass.name, "on add message with same user =-=-=-")
                        if (dbHelper == null) {
                            dbHelper = BaseDB.getInstance(baseContext)
                        }
                        emitter.onNext(dbHelper!!.messageDAO().addEntrySingle(message))
                    })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                    // Insert errors are swallowed, so a failed insert shows nothing and raises no
                    // notification from this branch.
                    observable.subscribeBy(onError = {
                    }, onNext = { id ->
                        log(javaClass.name, "add message with id $id =-=-=-")
                        if (id != 0L) {
                            log(javaClass.name, "add message with id $id from service on if")
                            message.id = id
                            // The local dateTime is overwritten with the current UTC time in
                            // milliseconds before display.
                            message.dateTime = "" + DateUtilsApp.utcCurrentDateTimeMS
                            // Text goes to the text stream and any type in
                            // MESSAGE_TYPE_IMAGE_TYPES goes to the image stream. Other types are
                            // stored but not pushed to the open chat.
                            if (message.messageType == Constants.MESSAGE_TYPE_TEXT) {
                                SingleChat.addMessageToLeft.postValue(message)
                            } else if (Constants.MESSAGE_TYPE_IMAGE_TYPES.contains(message.messageType)) {
                                SingleChat.addImageToLeft.postValue(message)
                            }
                            isAppIsInBackground(applicationContext)
                        }
                    })

                } else {
                    // A message for any other conversation is stored as unread text or as waiting
                    // for download, and it is not pushed to the screen.
                    if (message.fromId == appSession!!.user!!.id) {
                        return@post
                    }
                    if (message.messageType != Constants.MESSAGE_TYPE_TEXT) {
                        message.status = Constants.STATUS_WAIT_FOR_DOWNLOAD
                    } else {
                        message.status = Constants.STATUS_UNREAD
                    }
                    val observable = Observable.create(ObservableOnSubscribe<Long> { emitter ->
                        log(javaClass.name, "on add message without same user =-=-=-")
                        if (dbHelper == null) {
                            dbHelper = BaseDB.getInstance(baseContext)
                        }
                        emitter.onNext(dbHelper!!.messageDAO().addEntrySingle(message))
                    })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                    observable.subscribeBy(onError = {
                    }, onNext = { id ->
                        log(javaClass.name, "add message with id $id =-=-=-")
                        if (id != 0L) {
                            log(javaClass.name, "add message with id $id from service on else")
                        }

                    })

                }
                // A notification is shown when the chat screen is minimised or shows another
                // conversation. It is built right away, without waiting for the asynchronous
                // insert above to finish.
                if (SingleChat.isChatMessageMinimise || conversationId != SingleChat.chatFromId) {
                    if (message.fromId != appSession!!.user!!.id) {
                        // These extras travel in the notification's intent to MainActivity.
                        // PN_FROM_ID carries the conversation key, which is the group id for group
                        // messages, not the sender.
                        val data = HashMap<String, String>()
                        data["type"] = "socket_chat"
                        data["name"] = message.fromName
                        data["title"] = message.fromName
                        data["profile_image"] = message.fromImage
                        data[Constants.PN_GROUP_ID] = message.groupId
                        data[Constants.PN_FROM_ID] = conversationId!!
                        data[Constants.PN_SQUAD_TYPE] = message.squadType
                        data["message"] = message.message
                        data["status"] = "back"
                        var title: String? = null
                        // Group messages use a formatted title that takes the sender name as its
                        // argument; direct messages append the sender name after a fixed prefix.
                        if (!TextUtils.isEmpty(message.groupId)) {
                            title = String.format(baseContext.resources.getString(R.string.new_message_group), message.fromName)
                        } else {
                            title = baseContext.resources.getString(R.string.new_message_from) + " " + message.fromName
                        }
                        showNotification(baseContext, title!!, message.message, message, data)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Forwards a typing-start event to the open chat. Events from the signed-in user and from
     * other conversations are ignored.
     */
    private val onPrivateTyping = Emitter.Listener { args ->
        mHandler.post {
            try {
                log(javaClass.name, Constants.CHAT_PRIVATE_TYPING + " RESPONSE : " + args[0].toString())

                val message = NodeJSDAO().parsePrivateMessages(args[0].toString())
                if (message == null) {
                    return@post
                }
                if (message.fromId != appSession!!.user!!.id) {
                    val fromId = if (message.groupId!!.isNotEmpty()) message.groupId else message.fromId
                    if (fromId == SingleChat.chatFromId) {
                        // The parsed fileName field is the value handed to the screen; the
                        // assignment runs on the main thread because of the handler post.
                        SingleChat.isStartTypingStatus.value = message.fileName
                    }
                }
            } catch (e: Exception) {
                log(javaClass.name, Constants.CHAT_PRIVATE_TYPING + "EXCEPTION")
                e.printStackTrace()
            }
        }
    }

    /**
     * Unlike typing-start, this does not filter out the user's own id; it only checks the
     * conversation.
     */
    private val onStopPrivateTyping = Emitter.Listener { args ->
        mHandler.post {
            try {
                log(javaClass.name, Constants.CHAT_STOP_PRIVATE_TYPING + " RESPONSE : " + args[0].toString())

                val message = NodeJSDAO().parsePrivateMessages(args[0].toString())
                if (message == null) {
                    return@post
                }
                val fromId = if (message.groupId!!.isNotEmpty()) message.groupId else message.fromId
                if (fromId == SingleChat.chatFromId) {
                    SingleChat.isRemoveTypingStatus.value = message.fileName
                }
            } catch (e: Exception) {
                log(javaClass.name, Constants.CHAT_STOP_PRIVATE_TYPING + "EXCEPTION")
                e.printStackTrace()
            }
        }
    }

    /**
     * Flags the open chat when its group (or direct-chat partner) is removed; events for other
     * conversations are ignored.
     */
    private val onGroupRemove = Emitter.Listener { args ->
        mHandler.post {
            try {
                log(javaClass.name, Constants.CHAT_GROUP_REMOVE + " RESPONSE : " + args[0].toString())
                val message = NodeJSDAO().parsePrivateMessages(args[0].toString())

                if (message == null) {
                    return@post
                }
                val fromId = if (message.groupId!!.isNotEmpty()) message.groupId else message.fromId
                if (fromId == SingleChat.chatFromId) {
                    SingleChat.isRemoveGroup.value = true
                }
            } catch (e: Exception) {
                log(javaClass.name, Constants.CHAT_GROUP_REMOVE + "EXCEPTION")
                e.printStackTrace()
            }
        }
    }

    /**
     * The whole parsed object is handed to the open chat, but only when it matches the current
     * conversation key.
     */
    private val onChangeUserOnlineStatus = Emitter.Listener { args ->
        mHandler.post {
            try {
                log(javaClass.name, Constants.CHAT_CHANGE_USER_ONLINE_STATUS + " RESPONSE : " + args[0].toString())

                val message = NodeJSDAO().parseOnlineStatus(args[0].toString())
                if (message == null) {
                    return@post
                }
                val fromId = if (message.groupId!!.isNotEmpty()) message.groupId else message.fromId
                if (fromId == SingleChat.chatFromId) {
                    SingleChat.changeOnlineStatus.value = message
                }
            } catch (e: Exception) {
                log(javaClass.name, Constants.CHAT_CHANGE_USER_ONLINE_STATUS + "EXCEPTION")
                e.printStackTrace()
            }
        }
    }

    /**
     * Only logs the payload; no state changes.
     */
    private val onTest = Emitter.Listener { args ->
        mHandler.post {
            try {
                log(javaClass.name, Constants.ON_TEST + " RESPONSE : " + args[0].toString())


            } catch (e: Exception) {
                log(javaClass.name, Constants.ON_TEST + "EXCEPTION")
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends the login event when the session has a user with a non-empty id and isLogin is false.
     * Only an acknowledgement with statusCode 1 sets isLogin; any other reply leaves it false, so
     * the next connect, reconnect or start tries again.
     */
    internal fun login() {
        try {
            if (appSession == null) {
                return
            }
            if (appSession!!.user == null) {
                return
            }
            if (TextUtils.isEmpty(appSession!!.user!!.id)) {
                return
            }

            val loginRequest = JSONObject()
            // A failure while filling the request is caught here, and the partly filled request is
            // still sent.
            try {
                loginRequest.put("token", appSession!!.user!!.token)
                loginRequest.put("_id", appSession!!.user!!.id)
                loginRequest.put(Constants.PN_USER_NAME, appSession!!.user!!.name)
                loginRequest.put(Constants.PN_NOTIFICATION_ID, appSession!!.user!!.notificationKey)
                loginRequest.put(Constants.PN_DEVICE_KEY, Utilities.getInstance(applicationContext).deviceId)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (mSocket != null) {
                if (isLogin) {
                    return
                }
                log(javaClass.name, Constants.CHAT_LOGIN + " REQUEST : " + loginRequest.toString())
                // The Ack callback runs on the socket's thread, not through mHandler, so isLogin
                // is set from that thread.
                mSocket!!.emit(Constants.CHAT_LOGIN, loginRequest.toString(), Ack { args ->
                    try {
                        log(javaClass.name, Constants.CHAT_LOGIN + " RESPONSE : " + args[0])
                        val dto = NodeJSDAO().parseLoginResponse(args[0].toString())
                        if (dto != null) {
                            if (dto.statusCode == 1) {
                                isLogin = true
                            }
                        }
                    } catch (e: Exception) {
                        log(javaClass.name, Constants.CHAT_LOGIN + "EXCEPTION")
                        e.printStackTrace()
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns false only when one of this package's processes has foreground importance (newer
     * APIs) or when the top task's top activity belongs to this package (older APIs); otherwise it
     * returns true.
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
            // This path reads only the single most recent task and assumes the list has at least
            // one entry.
            val taskInfo = am.getRunningTasks(1)
            val componentInfo = taskInfo[0].topActivity
            if (componentInfo.packageName == context.packageName) {
                isInBackground = false
            }
        }

        return isInBackground
    }

    /**
     * Builds an intent to MainActivity that carries the given map under "notification_data". Flags
     * are reset to 0 first, and FLAG_ACTIVITY_NEW_TASK is added because the activity is started
     * from a non-activity context.
     */
    fun getPopupIntent(context: Context, data: HashMap<String, String>): Intent {
        val intent = Intent(context, MainActivity::class.java)
        try {
            log(javaClass.name, "App in popupIntent service")
            intent.flags = 0
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("notification_data", data)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return intent
    }

    fun log(tag: String, str: String) {
    }

    /**
     * Safe to call before every notification: recreating a channel that already exists with the
     * same id keeps its importance unchanged.
     */
    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val description = "description"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = description
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = getSystemService<NotificationManager>(NotificationManager::class.java)!!
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Posts one chat notification that opens MainActivity with data under "notification_data",
     * then briefly wakes the screen. It does nothing when the message has no sender id. Errors are
     * caught, so a failure here never reaches the socket listener.
     */
    fun showNotification(context: Context, title: String, desc: String, message: MessageDB, data: HashMap<String, String>) {
        try {
            if (TextUtils.isEmpty(message.fromId)) {
                return
            }

            createNotificationChannel()
            val notificationManager = NotificationManagerCompat.from(this)

            val builder = NotificationCompat.Builder(this, CHANNEL_ID)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setTicker(title)
                    .setContentTitle(title)
                    .setContentText(desc)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)


            val notificationIntent = Intent(context, MainActivity::class.java)
            notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            notificationIntent.putExtra("notification_data", data)

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, and its extras
            // are replaced by the latest message's data. FLAG_IMMUTABLE gives the explicit
            // mutability flag that newer Android versions require.
            val pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            builder.setContentIntent(pendingIntent)

            val note = builder.build()
            // Auto-cancel, lights and sound are also ORed onto the built notification, on top of
            // setAutoCancel and DEFAULT_ALL.
            note.flags = note.flags or Notification.FLAG_AUTO_CANCEL
            note.defaults = note.defaults or Notification.DEFAULT_LIGHTS
            note.defaults = note.defaults or Notification.DEFAULT_SOUND

            // The first value is the delay before vibrating, so this waits 300 ms, vibrates 300
            // ms, pauses 600 ms, then vibrates 800 ms.
            note.vibrate = longArrayOf(300, 300, 600, 800)

            notificationManager.notify(notificationId, note)


            // Wake the screen up for the incoming message
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // The wake lock lets go by itself after ten seconds, as WakeLocker's does.
            val wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, ":SQUADS:")
            // The timeout form of acquire means no explicit release call is needed later in this
            // method.
            wl.acquire(10 * 1000L)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
