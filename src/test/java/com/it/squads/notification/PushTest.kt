/*
 * Feeds push data payloads to MyFirebaseMessagingService by starting it with an intent whose
 * extras are the payload. Results are checked through the shadow NotificationManager's posted
 * notifications, or through the activities and dialogs they lead to. It covers what a notification
 * tap opens, the server-side opt-out, and the logout push that ends the session. logIn and callAs
 * come from the same package's NotificationTest.kt.
 */
package com.it.squads.notification

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.StartActivity
import com.it.squads.TestBackend
import com.it.squads.dialog.DialogLogout
import com.it.squads.fcm.MyFirebaseMessagingService
import com.it.squads.util.AppSession
import com.it.squads.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Queried fresh on each access, so every read shows what has been posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Before fun resetBackend() = TestBackend.reset()

    /** Delivers a push data payload to the app's messaging service, as Firebase does. */
    private fun push(vararg data: Pair<String, String>) {
        // Each pair becomes a string extra, the form in which the payload reaches the service.
        val intent = Intent(app, MyFirebaseMessagingService::class.java).apply { data.forEach { putExtra(it.first, it.second) } }
        // Creates the service, then delivers the intent with flags 0 and start id 1.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    @Test fun pushPostsANotificationWhoseTapOpensTheScreenItsTypeNames() {
        logIn("ann@example.com", "password1")
        push("type" to "squad", "id" to "5f00000000000000000000d1", "title" to "New like", "message" to "Cara, Dan liked your squad.")
        // single fails unless exactly one notification was posted.
        val notification = notifications.single()
        assertEquals("New like", notification.extras.getString(android.app.Notification.EXTRA_TITLE))
        // The saved intent behind the content PendingIntent is what a tap would launch.
        // MainActivity is built with it and must open "SquadDetails" with the type and id as
        // arguments, with "Search" also present beneath.
        val tap = shadowOf(notification.contentIntent).savedIntent
        val main = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        waitUntil { main.supportFragmentManager.findFragmentByTag("SquadDetails") != null }
        val arguments = main.supportFragmentManager.findFragmentByTag("SquadDetails")!!.requireArguments()
        assertEquals("squad", arguments.getString("notification_type"))
        assertTrue(arguments.getString("json_data")!!.contains("5f00000000000000000000d1"))
        assertTrue(main.supportFragmentManager.findFragmentByTag("Search") != null)
    }

    @Test fun notificationSettingOffSuppressesPushes() {
        // The setting is turned off on the server before login, so the logged-in session carries
        // it when the push arrives.
        callAs("seed-token-ann", "edit-profile", "notification_status" to "no")
        logIn("ann@example.com", "password1")
        push("type" to "admin", "title" to "Hello", "message" to "News from the Squads team.")
        assertTrue(notifications.isEmpty())
    }

    @Test fun logoutPushInTheForegroundAsksAndLogsOut() {
        logIn("ann@example.com", "password1")
        push("type" to "logout", "title" to "Logged out", "message" to "You logged in on another device.")
        // Drains every started activity and keeps the last, the popup launched for the push. The
        // sequence ends at the first null, and last() throws if nothing was started.
        val popup = generateSequence { shadowOf(app).nextStartedActivity }.last()
        val main = Robolectric.buildActivity(MainActivity::class.java, popup).setup().get()
        // Exactly one DialogLogout must be showing. Its button must clear the session user, start
        // StartActivity and finish MainActivity.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<DialogLogout>().single()
        dialog.findViewById<View>(R.id.tvButton).performClick()
        assertNull(AppSession.getInstance(app).user)
        assertEquals(StartActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }
}
