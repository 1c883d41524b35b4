/*
 * Tests the in-app notification list, its adapter and the date helpers. Server events are seeded
 * through callAs, which acts as other users by token. openList logs Ann in with logIn, opens
 * MainActivity, taps the drawer entry with id 5, and waits for the "Notification" fragment to bind
 * the expected number of rows. Tests then click or swipe rows and check both the screen and the
 * notifications addressed to Ann in TestBackend state. logIn and callAs are top-level, so PushTest
 * in this package uses them too.
 */
package com.it.squads.notification

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.StartActivity
import com.it.squads.TestBackend
import com.it.squads.adapter.NotificationAdapter
import com.it.squads.bareActivity
import com.it.squads.dialog.DialogConfirm
import com.it.squads.dialog.DialogOK
import com.it.squads.dto.NotificationDTO
import com.it.squads.dto.UserDTO
import com.it.squads.rowAt
import com.it.squads.show
import com.it.squads.util.AppSession
import com.it.squads.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Server ids of seeded users; ANN is the receiver whose notifications annNotifications selects.
 */
const val ANN = "5f00000000000000000000e1"
const val BOB = "5f00000000000000000000e2"
const val DAN = "5f00000000000000000000e4"

/** Logs the user in as the app does on a start with stored credentials (auto-login). */
fun logIn(email: String, password: String) {
    val session = AppSession.getInstance(RuntimeEnvironment.getApplication())
    session.user = UserDTO().apply { this.email = email }
    session.loginId = email
    session.password = password
    val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
    waitUntil { shadowOf(start).nextStartedActivity?.component?.className == MainActivity::class.java.name }
}

/** Another user acting through the server API. */
fun callAs(token: String, name: String, vararg fields: Pair<String, String>) = TestBackend.api(name, *fields, "token" to token)

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    // Re-read on every access and filtered to user_to_id == ANN, so waitUntil conditions see the
    // server's latest state.
    private val annNotifications get() = TestBackend.state().getJSONArray("notifications").let { all -> (0 until all.length()).map { all.getJSONObject(it) }.filter { it.getString("user_to_id") == ANN } }

    @Before fun resetBackend() = TestBackend.reset()

    /** Opens the notification list from the drawer (id 5) and waits for [rows] rows. */
    private fun openList(rows: Int): Pair<MainActivity, RecyclerView> {
        // Logs in before MainActivity is built, so the activity starts with Ann's session.
        logIn("ann@example.com", "password1")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling the main looper for a second lets startup work queued by MainActivity run before
        // the drawer is searched.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // The drawer panel is the DrawerLayout's second child, and its RecyclerView lists the menu
        // items.
        val drawerList = (main.findViewById<DrawerLayout>(R.id.drawerLayout).getChildAt(1) as ViewGroup).findViewById<RecyclerView>(R.id.rvList)
        // The row for id 5 is located through main.list, then the test waits until it is bound so
        // the click reaches a real view.
        waitUntil { drawerList.findViewHolderForAdapterPosition(main.list.indexOfFirst { it.id == 5 }) != null }
        drawerList.findViewHolderForAdapterPosition(main.list.indexOfFirst { it.id == 5 })!!.itemView.performClick()
        waitUntil { main.supportFragmentManager.findFragmentByTag("Notification")?.view != null }
        val list = main.supportFragmentManager.findFragmentByTag("Notification")!!.requireView().findViewById<RecyclerView>(R.id.rvList)
        // Waits for both the expected count and a bound first row, since tests click rows right
        // away.
        waitUntil { list.adapter!!.itemCount == rows && list.findViewHolderForAdapterPosition(0) != null }
        return main to list
    }

    // A RecyclerView binds only rows near the visible area. Scrolling first, then waiting, makes
    // findViewHolderForAdapterPosition non-null.
    private fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test fun notificationsCreatedByFriendsAndSquadsAreListedAndEachOpensItsScreen() {
        // Bob creates a squad with Ann and leaves it, then creates another that Cara likes. He
        // also likes a seeded squad, and Dan invites Ann. That is seven events, matching
        // openList(7).
        val ended = callAs("seed-token-bob", "add-squads", "squads_users" to ANN).getJSONObject("result").getString("squad_id")
        callAs("seed-token-bob", "leave-squad", "squad_id" to ended)
        val squadId = callAs("seed-token-bob", "add-squads", "squads_users" to ANN).getJSONObject("result").getString("squad_id")
        callAs("seed-token-cara", "like-squads", "squad_id" to squadId)
        callAs("seed-token-bob", "like-squads", "squad_id" to "5f00000000000000000000d1")
        callAs("seed-token-dan", "send-invitation", "to_id" to ANN)
        val (main, list) = openList(7)
        val fragments = main.supportFragmentManager
        // The expected destination for each row in list order. "Squad update" is not a fragment
        // tag but a DialogOK title; the wait's second condition matches it, and it is dismissed
        // instead of popped.
        val screens = listOf("UserProfile", "SquadDetails", "SquadDetails", "SquadDetails", "CreateSquadAddUser", "Squad update", "SquadDetails")
        for ((position, screen) in screens.withIndex()) {
            row(list, position).findViewById<View>(R.id.tvDetail).performClick()
            // dropWhile keeps only fragments added after the list, so an older fragment with the
            // same tag cannot satisfy the wait.
            waitUntil { fragments.fragments.dropWhile { it.tag != "Notification" }.any { it.tag == screen } || (ShadowDialog.getLatestDialog() as? DialogOK)?.findViewById<TextView>(R.id.tvTitle)?.text?.toString() == screen }
            // Row 0 must open Dan's profile, and row 2 the seeded squad Bob liked.
            if (position == 0) assertTrue(fragments.findFragmentByTag(screen)!!.requireArguments().getString("json_data")!!.contains(DAN))
            if (position == 2) assertTrue(fragments.findFragmentByTag(screen)!!.requireArguments().getString("json_data")!!.contains("5f00000000000000000000d1"))
            // Row 6's squad screen must list the members as "Ann, Bob".
            if (position == 6) waitUntil { fragments.findFragmentByTag(screen)!!.requireView().findViewById<TextView>(R.id.tvName).text.toString() == "Ann, Bob" }
            // popBackStackImmediate with flag 0 pops down to the "Notification" entry without
            // removing it.
            if (screen == "Squad update") ShadowDialog.getLatestDialog().dismiss() else fragments.popBackStackImmediate("Notification", 0)
            waitUntil { fragments.fragments.last().tag == "Notification" }
        }
        // Having opened every row, all of Ann's notifications must have status "1".
        assertTrue(annNotifications.all { it.getString("status") == "1" })
    }

    @Test fun deleteOneNotificationThenAllAfterTheConfirm() {
        callAs("seed-token-dan", "send-invitation", "to_id" to ANN)
        callAs("seed-token-cara", "send-invitation", "to_id" to ANN)
        // Row 0 is Cara's invitation: after it is removed, the one left on the server is Dan's.
        val (main, list) = openList(2)
        row(list, 0).findViewById<View>(R.id.ivRemove).performClick()
        waitUntil { list.adapter!!.itemCount == 1 && annNotifications.size == 1 }
        assertEquals(DAN, annNotifications[0].getString("user_from_id"))
        val swipe = row(list, 0).findViewById<View>(R.id.swipe)
        // A synthetic left swipe. It presses 10 px from the right edge, moves 30 px every 10 ms
        // for ten steps (300 px in all), and releases at 310 px left of the edge. This reveals the
        // delete-all button.
        val time = android.os.SystemClock.uptimeMillis()
        val y = swipe.height / 2f
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, swipe.width - 10f, y, 0))
        for (step in 1..10) swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, swipe.width - 10f - step * 30, y, 0))
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, swipe.width - 310f, y, 0))
        val screen = main.supportFragmentManager.findFragmentByTag("Notification")!!.requireView()
        val deleteAll = screen.findViewById<View>(R.id.cvDeleteAll)
        waitUntil { deleteAll.visibility == View.VISIBLE }
        deleteAll.performClick()
        // The confirm dialog's tvButton2 accepts the deletion.
        val confirm = ShadowDialog.getLatestDialog() as DialogConfirm
        confirm.findViewById<View>(R.id.tvButton2).performClick()
        // Deletion must empty Ann's server notifications and hide the button. Only then does the
        // empty-message view replace the list.
        waitUntil { annNotifications.isEmpty() && deleteAll.visibility == View.GONE }
        waitUntil { screen.findViewById<View>(R.id.llMessageMain).visibility == View.VISIBLE && list.visibility == View.GONE }
    }

    @Test fun dateLabelsCompareWholeDatesAndTheWeekRunsMondayToSunday() {
        val dates = com.it.squads.util.DateUtilsApp
        val today = java.time.LocalDate.now()
        // Builds local noon days and years away from today. Noon keeps each instant well inside
        // its calendar day. The years offset checks that the same day and month in another year is
        // not counted.
        val at = { days: Long, years: Long -> today.plusDays(days).plusYears(years).atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli() }
        val locale = java.util.Locale.getDefault()
        // Today starts the locale's week, as a Sunday does where weeks begin on Sunday.
        java.util.Locale.setDefault(java.util.Locale.forLanguageTag("en-US-u-fw-" + today.dayOfWeek.name.take(3).lowercase()))
        // The finally block restores the default locale, so later tests are unaffected by the week
        // change.
        try {
            assertEquals(listOf(true, false, true, false, true, false), listOf(dates.isYesterday(at(-1, 0)), dates.isYesterday(at(-1, -1)),
                dates.isToday(at(0, 0)), dates.isToday(at(0, -1)), dates.isTomorrow(at(1, 0)), dates.isTomorrow(at(1, -1))))
            // Checked only after the 1st of the month, so yesterday falls in the same month.
            if (today.dayOfMonth > 1) assertEquals("1 day ago", dates.getDateDifference(at(-1, 0)))
            // previousOrSame gives today on a Monday. The expected week runs from that Monday to
            // the Sunday six days later, whichever weekday the locale starts on.
            val monday = today.with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY))
            assertEquals(Pair(monday.toString(), monday.plusDays(6).toString()), dates.getCurrentWeekDate())
        } finally {
            java.util.Locale.setDefault(locale)
        }
    }

    // Binds row 1, rebinds it after notifyDataSetChanged, then removes item 0, so the former
    // second item sits at position 0. Its remove click and one swipe must each report position 0,
    // which makes exactly two callbacks.
    @Test fun aRowBoundTwiceReportsItsPositionAfterARemovalAndOnceForASwipe() {
        val activity = bareActivity()
        val clicks = ArrayList<Int>()
        val adapter = NotificationAdapter(activity, arrayListOf<Any>(NotificationDTO().apply { createdAt = "2024-01-01 10:00:00" }, NotificationDTO().apply { createdAt = "2024-01-01 10:00:00" }))
        adapter.setOnClickCallback({ _, position -> clicks.add(position) })
        val list = show(activity, adapter)
        list.rowAt(1)
        adapter.notifyDataSetChanged()
        list.rowAt(1)
        adapter.removeItem(0)
        val row = list.rowAt(0)
        row.findViewById<View>(R.id.ivRemove).performClick()
        val swipe = row.findViewById<View>(R.id.swipe)
        val time = android.os.SystemClock.uptimeMillis()
        // Step 0 is ACTION_DOWN, step 10 is ACTION_UP, and the steps between are moves. Each step
        // is 30 px further left and 10 ms later.
        for (step in 0..10) swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10,
            if (step == 0) MotionEvent.ACTION_DOWN else if (step == 10) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE, swipe.width - 10f - step * 30, swipe.height / 2f, 0))
        assertEquals(listOf(0, 0), clicks)
    }

    @Test fun deleteAllAfterAFullPageShowsTheEmptyMessage() {
        // Eleven newly registered users each invite Ann, so the list must show eleven rows before
        // the swipe reveals delete-all.
        repeat(11) { callAs(TestBackend.api("register", "email" to "user$it@example.com", "password" to "pw", "first_name" to "user$it")
            .getJSONObject("result").getString("token"), "send-invitation", "to_id" to ANN) }
        val (main, list) = openList(11)
        val swipe = row(list, 0).findViewById<View>(R.id.swipe)
        val time = android.os.SystemClock.uptimeMillis()
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, swipe.width - 10f, swipe.height / 2f, 0))
        for (step in 1..10) swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, swipe.width - 10f - step * 30, swipe.height / 2f, 0))
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, swipe.width - 310f, swipe.height / 2f, 0))
        val screen = main.supportFragmentManager.findFragmentByTag("Notification")!!.requireView()
        waitUntil { screen.findViewById<View>(R.id.cvDeleteAll).visibility == View.VISIBLE }
        screen.findViewById<View>(R.id.cvDeleteAll).performClick()
        (ShadowDialog.getLatestDialog() as DialogConfirm).findViewById<View>(R.id.tvButton2).performClick()
        waitUntil { screen.findViewById<View>(R.id.llMessageMain).visibility == View.VISIBLE && list.visibility == View.GONE }
    }
}
