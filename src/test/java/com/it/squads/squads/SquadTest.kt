/*
 * Holds the shared helpers for the squad tests, together with the squad feature tests themselves.
 * The top-level functions call the test backend as a given user and read its JSON state. They also
 * log in through StartActivity, tap drawer entries, and find fragments, views and list rows by tag
 * and text; CreateSquadTest uses the same helpers. The tests cover opening one's squad, swiping
 * and liking squads into a match, and the matched list with unmatching. They also cover leaving a
 * squad and SquadAdapter click positions. The backend is reset before each test, and the seeded
 * ids are held in the constants below.
 */
package com.it.squads.squads

import android.os.Bundle
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.StartActivity
import com.it.squads.TestBackend
import com.it.squads.adapter.SquadAdapter
import com.it.squads.adapter.SquadCardAdapter
import com.it.squads.bareActivity
import com.it.squads.dialog.DialogConfirm
import com.it.squads.dialog.DialogSquadsMatch
import com.it.squads.dto.SquadDTO
import com.it.squads.dto.UrlDTO
import com.it.squads.dto.UserDTO
import com.it.squads.dto.UtilityDTO
import com.it.squads.rowAt
import com.it.squads.show
import com.it.squads.ui.SquadsList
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
 * Fixed ids from the seeded backend state, shared with CreateSquadTest.
 */
const val ANN = "5f00000000000000000000e1"
const val BOB = "5f00000000000000000000e2"
const val CARA_SQUAD = "5f00000000000000000000d1"
const val BRUNCH = "5f00000000000000000000c1"

/** Calls the backend replacement as the user holding [token], the way the app posts a form. */
fun api(name: String, token: String, vararg params: Pair<String, String>) = TestBackend.api(name, *params, "token" to token)

/** Registers a user through the server API and answers its token and id. */
fun register(name: String): Pair<String, String> =
    api("register", "", "email" to "$name@example.com", "password" to "pw", "first_name" to name).getJSONObject("result").let { it.getString("token") to it.getString("_id") }

/** The newest squad in the backend state that [userId] leads or has left. */
fun squadOf(userId: String): JSONObject {
    // All squads, in the order the backend stores them.
    val squads = TestBackend.state().getJSONArray("squads")
    // Keeps the last match, so a later squad wins over an earlier one; the left check searches the
    // array's JSON text, so it is a substring test on the id.
    return (0 until squads.length()).map { squads.getJSONObject(it) }.last { it.getString("user_id") == userId || it.getJSONArray("left").toString().contains(userId) }
}

/** Logs in through StartActivity (stored credentials) and opens MainActivity, as the app does next. */
fun login(email: String, password: String): MainActivity {
    // Credentials go into the session before StartActivity is built, so it logs in from them
    // without the form.
    val session = AppSession.getInstance(RuntimeEnvironment.getApplication())
    session.user = UserDTO().apply { this.email = email }
    session.loginId = email
    session.password = password
    val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
    // Robolectric records started activities without launching them, so the test waits for the
    // MainActivity intent and then builds that activity itself.
    waitUntil { shadowOf(start).nextStartedActivity?.component?.className == MainActivity::class.java.name }
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Taps the drawer entry with menu id [id]. */
fun MainActivity.drawer(id: Int) {
    // The drawer panel is the layout's second child, and the panel's second child is the menu
    // RecyclerView.
    val menu = (findViewById<DrawerLayout>(R.id.drawerLayout).getChildAt(1) as ViewGroup).getChildAt(1) as RecyclerView
    // Position of the entry with [id] in the activity's list; if no entry has it this is -1 and
    // the wait below never succeeds.
    val position = list.indexOfFirst { it.id == id }
    // Waits until that row has been laid out so it can be clicked.
    waitUntil { menu.findViewHolderForAdapterPosition(position) != null }
    menu.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
}

/** The newest fragment added with [tag], once its view exists. */
fun MainActivity.screen(tag: String): Fragment {
    // A fragment can be found before its view is created, so the wait is on the view, not the
    // fragment.
    waitUntil { supportFragmentManager.findFragmentByTag(tag)?.view != null }
    return supportFragmentManager.findFragmentByTag(tag)!!
}

fun Fragment.click(id: Int) = requireView().findViewById<View>(id).performClick()

fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

/**
 * Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
 */
fun Fragment.shown(id: Int) = requireView().findViewById<View>(id).visibility == View.VISIBLE

/**
 * True when this view or any descendant is a TextView whose text contains [text], ignoring case.
 */
private fun View.holds(text: String): Boolean =
    (this is TextView && this.text.toString().contains(text, true)) || (this is ViewGroup && (0 until childCount).any { getChildAt(it).holds(text) })

/** The row of list [id] that shows [text], scrolled into view. */
fun Fragment.row(id: Int, text: String): View {
    val list = requireView().findViewById<RecyclerView>(id)
    var found: View? = null
    waitUntil {
        // The lazy sequence scrolls one position at a time and stops at the first match, leaving
        // that row on screen; the wait retries while the adapter is empty or the row is not yet
        // bound.
        found = (0 until (list.adapter?.itemCount ?: 0)).asSequence().mapNotNull { position ->
            list.scrollToPosition(position)
            // Idling the main looper lets the scroll lay out the holder before it is looked up.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            list.findViewHolderForAdapterPosition(position)?.itemView
        }.firstOrNull { it.holds(text) }
        found != null
    }
    return found!!
}

/**
 * Confirms the newest shown DialogConfirm through its second button.
 */
fun confirm() = ShadowDialog.getShownDialogs().filterIsInstance<DialogConfirm>().last().findViewById<View>(R.id.tvButton2).performClick()

@RunWith(RobolectricTestRunner::class)
class SquadTest {
    @Before fun resetBackend() = TestBackend.reset()

    // Ann creates a squad with Bob; the call answers the new squad's id.
    private fun annAndBobSquad() = api("add-squads", "seed-token-ann", "squads_users" to BOB, "squad_location" to "Springfield",
        "category_id" to BRUNCH).getJSONObject("result").getString("squad_id")

    @Test fun mySquadOpensAfterLoginAndFromTheDrawer() {
        val main = login("cara@example.com", "password3")
        val afterLogin = main.screen("SquadDetails")
        // Cara's squad loads after login, so its member names are polled.
        waitUntil { afterLogin.text(R.id.tvName) == "Cara, Dan" }
        assertEquals("Live Music", afterLogin.text(R.id.tvCategory))
        // As the squad's leader, Cara sees both leave and edit.
        assertTrue(afterLogin.shown(R.id.cvLeaveSquad) && afterLogin.shown(R.id.ivEditSquad))
        // Drawer entry 8 reopens the squad screen as a new fragment.
        main.drawer(8)
        waitUntil { main.screen("SquadDetails").let { it !== afterLogin && it.text(R.id.tvName) == "Cara, Dan" } }
    }

    @Test fun mySquadWithoutASquadLinksToCreatingOne() {
        val main = login("ann@example.com", "password1")
        // Ann is in no squad here, so the screen shows the message with a link.
        main.drawer(8)
        val details = main.screen("SquadDetails")
        waitUntil { details.text(R.id.tvMessage).startsWith("You are not in a squad right now.") }
        val message = details.requireView().findViewById<TextView>(R.id.tvMessage)
        (message.text as Spanned).getSpans(0, message.text.length, ClickableSpan::class.java).single().onClick(message)
        main.screen("CreateSquadAddUser")
    }

    @Test fun swipePassesAndLikesAndShowsTheMatchWhenBothSquadsLike() {
        // Builds three squads besides Cara's: Ann's, Eve and Finn's, and Gus and Hal's; Cara
        // already likes Ann's, so a like back from Ann makes a match.
        val annSquad = annAndBobSquad()
        val eve = register("eve")
        api("add-squads", eve.first, "squads_users" to register("finn").second, "squad_location" to "Shelbyville", "category_id" to BRUNCH)
        val gus = register("gus")
        api("add-squads", gus.first, "squads_users" to register("hal").second, "squad_location" to "Ogdenville", "category_id" to BRUNCH)
        api("like-squads", "seed-token-cara", "squad_id" to annSquad)
        val main = login("ann@example.com", "password1")
        main.screen("SquadDetails")
        // Back from the squad screen shown after login leads to the search screen.
        main.onBackPressed()
        val search = main.screen("Search")
        // Each swipe acts on the card that row() brought into view: pass on Gus's squad, like on
        // Eve's.
        search.row(R.id.rvList, "Gus, Hal")
        search.click(R.id.ivPass)
        search.row(R.id.rvList, "Eve, Finn")
        search.click(R.id.ivLike)
        search.row(R.id.rvList, "Cara, Dan").performClick()
        // Opening Cara's squad alone must not show a match.
        assertTrue(ShadowDialog.getShownDialogs().none { it is DialogSquadsMatch })
        val details = main.screen("SquadDetails")
        waitUntil { details.text(R.id.tvName) == "Cara, Dan" && details.shown(R.id.ivLike) }
        details.click(R.id.ivLike)
        // Ann's like completes the pair, so the match dialog appears.
        waitUntil { ShadowDialog.getShownDialogs().any { it is DialogSquadsMatch && it.isShowing } }
        val match = ShadowDialog.getShownDialogs().filterIsInstance<DialogSquadsMatch>().single()
        assertEquals(listOf("Ann, Bob", "Cara, Dan"), listOf(R.id.tvName, R.id.tvNameC2).map { match.findViewById<TextView>(it).text.toString() })
        // Likes are kept in the order given: Eve's squad, then Cara's; the pass on Gus's squad
        // adds nothing.
        assertEquals("[\"${squadOf(eve.second).getString("_id")}\",\"$CARA_SQUAD\"]", squadOf(ANN).getJSONArray("likes").toString())
        assertEquals(1, TestBackend.state().getJSONArray("matches").length())
        // After the match, the details screen is removed.
        waitUntil { main.supportFragmentManager.findFragmentByTag("SquadDetails") == null }
    }

    @Test fun matchedSquadsListOpensTheMatchWhichCanBeUnmatched() {
        // Likes both ways before login, so the match already exists at start.
        api("like-squads", "seed-token-cara", "squad_id" to annAndBobSquad())
        api("like-squads", "seed-token-ann", "squad_id" to CARA_SQUAD)
        val main = login("ann@example.com", "password1")
        main.screen("SquadDetails")
        // Drawer entry 3 opens the matched squads list.
        main.drawer(3)
        val list = main.screen("SquadsList")
        list.row(R.id.rvList, "Cara, Dan").performClick()
        val details = main.screen("SquadDetails")
        waitUntil { details.text(R.id.tvName) == "Cara, Dan" && details.shown(R.id.cvUnmatchSquad) }
        assertEquals("Springfield Park", details.text(R.id.tvLocation))
        details.click(R.id.cvUnmatchSquad)
        confirm()
        waitUntil { TestBackend.state().getJSONArray("matches").getJSONObject(0).getString("status") == "unmatched" }
        // Unmatching replaces the details screen and reloads the list, which is now empty.
        waitUntil { main.supportFragmentManager.findFragmentByTag("SquadDetails") !== details && list.text(R.id.tvMessage) == "No matched squads yet, keep swiping!" }
    }

    @Test fun leaveMySquadAfterConfirming() {
        val main = login("cara@example.com", "password3")
        val details = main.screen("SquadDetails")
        waitUntil { details.shown(R.id.cvLeaveSquad) }
        details.click(R.id.cvLeaveSquad)
        confirm()
        // The squad found for user id ...e3 must be marked closed.
        waitUntil { squadOf("5f00000000000000000000e3").getString("status") == "closed" }
        waitUntil { main.supportFragmentManager.findFragmentByTag("SquadDetails") == null }
    }

    @Test fun creatingWhileInASquadShowsTheLeaveScreenWhichLeaves() {
        val main = login("cara@example.com", "password3")
        main.screen("SquadDetails")
        // While Cara is in a squad, entry 1 shows the leave screen instead of the member step.
        main.drawer(1)
        val leave = main.screen("SquadLeaveFragment")
        assertEquals("You are already in an active squad. Leave it to create a new one.", leave.text(R.id.tvMessage))
        assertEquals("Cara, Dan", leave.text(R.id.tvName))
        leave.click(R.id.tvLeaveSquad)
        // Leaving removes Cara from the squad's users, so only one id is left.
        waitUntil { squadOf("5f00000000000000000000e3").getJSONArray("users").toString() == "[\"5f00000000000000000000e4\"]" }
        waitUntil { main.supportFragmentManager.findFragmentByTag("SquadLeaveFragment") == null }
        val members = main.screen("CreateSquadAddUser")
        // Finding Ann's row proves the member list has loaded.
        members.row(R.id.rvUserList, "Ann")
        assertTrue(members.shown(R.id.llMain))
    }

    @Test fun squadRowsReportTheirPositionAtClickTimeAndTapsWithoutACallbackDoNothing() {
        val activity = bareActivity()
        AppSession.getInstance(activity).urls = UrlDTO()
        // Each squad built here holds one category.
        val squad = { SquadDTO().apply { category = arrayListOf(UtilityDTO()) } }
        val clicks = ArrayList<Int>()
        val squads = SquadAdapter(activity, arrayListOf(squad(), squad())).apply { setOnClickCallback({ _, position -> clicks.add(position) }) }
        val list = show(activity, squads)
        // Binds the second row before the first item is removed.
        list.rowAt(1)
        // Removing item 0 moves the former second row to position 0.
        squads.removeItem(0)
        list.rowAt(0).performClick()
        // The position is read at click time: 0, not the 1 it was bound at.
        assertEquals(listOf(0), clicks)
        // This card adapter has no callback set, so the click must simply not throw.
        show(activity, SquadCardAdapter(activity, listOf(squad()))).rowAt(0).performClick()
    }

    @Test fun unmatchingFromAPagedMatchListReloadsItFromTheStart() {
        // Gives Ann three matches, Cara's, Eve's and Gus's squads, each from likes both ways.
        val annSquad = annAndBobSquad()
        api("like-squads", "seed-token-cara", "squad_id" to annSquad)
        api("like-squads", "seed-token-ann", "squad_id" to CARA_SQUAD)
        val eve = register("eve").first
        val eveSquad = api("add-squads", eve, "squads_users" to register("finn").second, "squad_location" to "Shelbyville", "category_id" to BRUNCH)
        api("like-squads", eve, "squad_id" to annSquad)
        api("like-squads", "seed-token-ann", "squad_id" to eveSquad.getJSONObject("result").getString("squad_id"))
        val gus = register("gus").first
        val gusSquad = api("add-squads", gus, "squads_users" to register("hal").second, "squad_location" to "Ogdenville", "category_id" to BRUNCH)
        api("like-squads", gus, "squad_id" to annSquad)
        api("like-squads", "seed-token-ann", "squad_id" to gusSquad.getJSONObject("result").getString("squad_id"))
        val main = login("ann@example.com", "password1")
        main.screen("SquadDetails")
        // Pages of two, so three matches take two pages.
        main.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) { (f as? SquadsList)?.setLimit(2) }
        }, false)
        main.drawer(3)
        val list = main.screen("SquadsList")
        val rows = list.requireView().findViewById<RecyclerView>(R.id.rvList)
        // With the limit of two, the three rows come as a page of 2 followed by a page of 1.
        waitUntil { rows.adapter!!.itemCount == 3 }
        // Swipe refresh stays enabled while paging.
        assertTrue(list.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled)
        list.row(R.id.rvList, "Cara, Dan").performClick()
        val details = main.screen("SquadDetails")
        waitUntil { details.text(R.id.tvName) == "Cara, Dan" && details.shown(R.id.cvUnmatchSquad) }
        details.click(R.id.cvUnmatchSquad)
        confirm()
        // After unmatching Cara, the list reloads from page one and shows the two matches left.
        waitUntil { main.supportFragmentManager.findFragmentByTag("SquadDetails") !== details && rows.adapter!!.itemCount == 2 }
    }
}
