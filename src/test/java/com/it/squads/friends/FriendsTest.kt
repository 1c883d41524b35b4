/*
 * Robolectric tests of the friend flows: profiles, requests, notifications, reports, search
 * filtering and the See All request list, run against TestBackend after it is reset before each
 * test. A test typically seeds invitations by calling api as other users, signs in through
 * StartActivity, then moves through drawer items, tagged fragments and RecyclerView rows picked by
 * position. invitationStatuses reads the backend's invitations between two users to check what
 * each action recorded. One test skips the screens and binds the request adapters directly in
 * bareActivity.
 */
package com.it.squads.friends

import com.it.squads.TestBackend.api
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.StartActivity
import com.it.squads.TestBackend
import com.it.squads.adapter.FriendAdapterSee
import com.it.squads.adapter.FriendRequestAdapter
import com.it.squads.bareActivity
import com.it.squads.boundRow
import com.it.squads.dto.UserDTO
import com.it.squads.dto.UtilityDTO
import com.it.squads.ui.InviteFriendSeeAll
import com.it.squads.util.AppSession
import com.it.squads.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
 * Fixed user ids that the tests compare with from_id and to_id in the backend state.
 */
const val ANN = "5f00000000000000000000e1"
const val BOB = "5f00000000000000000000e2"
const val CARA = "5f00000000000000000000e3"
const val DAN = "5f00000000000000000000e4"

/** Logs the user in through StartActivity, as a stored session would be, and opens MainActivity. */
fun signIn(email: String, password: String): MainActivity {
    // The session holds only the email, login id and password; StartActivity performs the actual
    // login with them.
    val session = AppSession.getInstance(RuntimeEnvironment.getApplication())
    session.user = UserDTO().apply { this.email = email }
    session.loginId = email
    session.password = password
    val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
    waitUntil { shadowOf(start).nextStartedActivity?.component?.className == MainActivity::class.java.name }
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Lets the first screen settle (SquadDetails follows Search after 250 ms for squad members).
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    return main
}

/** Calls the backend replacement directly as another user, to set up what that user did. */

fun invitationStatuses(firstId: String, secondId: String): List<String> {
    // The set comparison ignores direction, so Cara to Dan and Dan to Cara both count. Statuses
    // come back in array order, for example ["unfriended", "pending"] after an unfriend followed
    // by a new request. No invitations give an empty list.
    val invitations = TestBackend.state().getJSONArray("invitations")
    return (0 until invitations.length()).map { invitations.getJSONObject(it) }
        .filter { setOf(it.getString("from_id"), it.getString("to_id")) == setOf(firstId, secondId) }.map { it.getString("status") }
}

/**
 * The menu is the rvList inside the DrawerLayout's second child. The title resource is compared by
 * its exact text.
 */
fun clickDrawerItem(main: MainActivity, title: Int) {
    val drawer = main.findViewById<ViewGroup>(R.id.drawerLayout).getChildAt(1).findViewById<RecyclerView>(R.id.rvList)
    val text = main.getString(title)
    var item: View? = null
    // item is assigned inside the condition so the row found on the last check is kept. The later
    // !! relies on that check having passed.
    waitUntil { item = (0 until drawer.childCount).map { drawer.getChildAt(it) }.firstOrNull { row -> row.hasText(text) }; item != null }
    item!!.performClick()
}

/**
 * Recurses through ViewGroups and matches only a TextView whose whole text equals text.
 */
private fun View.hasText(text: String): Boolean =
    if (this is ViewGroup) (0 until childCount).any { getChildAt(it).hasText(text) } else this is TextView && this.text.toString() == text

/**
 * Returns the fragment's root view, not the fragment.
 */
fun screen(main: MainActivity, tag: String): View {
    waitUntil { main.supportFragmentManager.findFragmentByTag(tag)?.view != null }
    return main.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
}

/**
 * findViewHolderForAdapterPosition returns null until that position is bound and laid out, hence
 * the wait.
 */
fun row(list: RecyclerView, position: Int): View {
    waitUntil { list.findViewHolderForAdapterPosition(position) != null }
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

/**
 * Checks only the view's own visibility. A VISIBLE view inside a GONE parent still counts as
 * shown.
 */
fun shown(screen: View, id: Int) = screen.findViewById<View>(id).visibility == View.VISIBLE

/** Opens InviteFriend from the drawer and switches to its Friends tab. */
fun openFriendsTab(main: MainActivity): View {
    clickDrawerItem(main, R.string.invite_friend)
    val invite = screen(main, "InviteFriendList")
    // The screen opens on the Invite tab once its lists have loaded.
    waitUntil { shown(invite, R.id.llInviteView) }
    // The Friends tab is tapped only after the Invite tab has shown.
    invite.findViewById<View>(R.id.rtvFriends).performClick()
    waitUntil { shown(invite, R.id.rlFriendsView) && shown(invite, R.id.rvFriendList) }
    return invite
}

@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    @Before fun resetBackend() = TestBackend.reset()

    /**
     * Cara's first friend is Dan. After unfriending, the old invitation keeps status unfriended
     * and the new request adds a pending one. Cancelling it changes that one to deleted.
     */
    @Test fun friendsProfileUnfriendsThenSendsAndCancelsARequest() {
        val main = signIn("cara@example.com", "password3")
        val friends = openFriendsTab(main)
        row(friends.findViewById(R.id.rvFriendList), 0).findViewById<View>(R.id.rivImageFriend).performClick()
        val profile = screen(main, "UserProfile")
        waitUntil { shown(profile, R.id.llSendUnFriend) }
        assertFalse(shown(profile, R.id.rtvAddFriend) || shown(profile, R.id.rtvDelete) || shown(profile, R.id.llAcceptReject))
        profile.findViewById<View>(R.id.rtvUnFriend).performClick()
        // No longer friends, but squad mates, so a request can be sent.
        waitUntil { shown(profile, R.id.rtvAddFriend) && !shown(profile, R.id.llSendUnFriend) }
        profile.findViewById<View>(R.id.rtvAddFriend).performClick()
        waitUntil { shown(profile, R.id.rtvDelete) }
        assertEquals(listOf("unfriended", "pending"), invitationStatuses(CARA, DAN))
        profile.findViewById<View>(R.id.rtvDelete).performClick()
        waitUntil { shown(profile, R.id.rtvAddFriend) }
        assertEquals(listOf("unfriended", "deleted"), invitationStatuses(CARA, DAN))
    }

    /**
     * Cara invites Ann before Dan, and the first notification row opens Dan's profile. Accepting
     * there records accepted for Ann and Dan.
     */
    @Test fun requestIsAcceptedFromTheProfileANotificationOpensAndRejectedFromTheFriendsTab() {
        api("send-invitation", "token" to "seed-token-cara", "to_id" to ANN)
        api("send-invitation", "token" to "seed-token-dan", "to_id" to ANN)
        val main = signIn("ann@example.com", "password1")
        clickDrawerItem(main, R.string.notifications)
        val notifications = screen(main, "Notification")
        row(notifications.findViewById(R.id.rvList), 0).findViewById<View>(R.id.tvDetail).performClick()
        val profile = screen(main, "UserProfile")
        waitUntil { shown(profile, R.id.llAcceptReject) }
        assertEquals("Dan Fox, 26", profile.findViewById<TextView>(R.id.tvName).text.toString())
        profile.findViewById<View>(R.id.rtvAccept).performClick()
        waitUntil { shown(profile, R.id.llSendUnFriend) }
        assertEquals(listOf("accepted"), invitationStatuses(ANN, DAN))

        // After accepting, the Friends tab must show Cara's request and two friends. Rejecting
        // Cara hides the request section.
        val friends = openFriendsTab(main)
        val requests = friends.findViewById<RecyclerView>(R.id.rvList)
        waitUntil { requests.adapter!!.itemCount == 1 && friends.findViewById<RecyclerView>(R.id.rvFriendList).adapter!!.itemCount == 2 }
        row(requests, 0).findViewById<View>(R.id.rtvReject).performClick()
        waitUntil { !shown(friends, R.id.llFriendRequest) }
        assertEquals(listOf("rejected"), invitationStatuses(ANN, CARA))
    }

    /**
     * Sending the report sheet with an empty reason only closes it: the backend keeps no report.
     * With "spam", a report from Ann to Bob is stored and the profile's button row disappears.
     */
    @Test fun reportWithAReasonBlocksTheUserAndAnEmptyReasonSendsNothing() {
        val main = signIn("ann@example.com", "password1")
        val friends = openFriendsTab(main)
        row(friends.findViewById(R.id.rvFriendList), 0).findViewById<View>(R.id.rivImageFriend).performClick()
        val profile = screen(main, "UserProfile")
        waitUntil { shown(profile, R.id.llSendUnFriend) && shown(profile, R.id.cvReportUser) }
        profile.findViewById<View>(R.id.cvReportUser).performClick()
        val empty = ShadowDialog.getLatestDialog()
        empty.findViewById<View>(R.id.tvReport).performClick()
        waitUntil { !empty.isShowing }
        assertEquals(0, TestBackend.state().getJSONArray("reports").length())

        profile.findViewById<View>(R.id.cvReportUser).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<EditText>(R.id.etReportUser).setText("spam")
        sheet.findViewById<View>(R.id.tvReport).performClick()
        waitUntil { !shown(profile, R.id.rlButton) }
        val report = TestBackend.state().getJSONArray("reports").getJSONObject(0)
        assertEquals(listOf(ANN, BOB, "spam"), listOf(report.getString("from_id"), report.getString("to_id"), report.getString("reason")))
    }

    /**
     * Eve registers so that three requests reach Ann. The tab shows two of them plus See All.
     * Typing "car" leaves one request and no friends and hides See All and the friend list.
     * Clearing the search brings back the one friend and See All.
     */
    @Test fun friendsAndRequestsAreFilteredAndSeeAllListsEveryRequest() {
        val eve = api("register", "email" to "eve@example.com", "password" to "password5", "first_name" to "eve", "last_name" to "moss")
        for (token in listOf("seed-token-cara", "seed-token-dan", eve.getJSONObject("result").getString("token")))
            api("send-invitation", "token" to token, "to_id" to ANN)
        val main = signIn("ann@example.com", "password1")
        val friends = openFriendsTab(main)
        val requests = friends.findViewById<RecyclerView>(R.id.rvList)
        val friendList = friends.findViewById<RecyclerView>(R.id.rvFriendList)
        waitUntil { requests.adapter!!.itemCount == 2 && shown(friends, R.id.tvSeeAll) }
        friends.findViewById<EditText>(R.id.etSearch1).setText("car")
        waitUntil { requests.adapter!!.itemCount == 1 && friendList.adapter!!.itemCount == 0 }
        assertFalse(shown(friends, R.id.tvSeeAll) || shown(friends, R.id.rvFriendList))
        friends.findViewById<EditText>(R.id.etSearch1).setText("")
        waitUntil { friendList.adapter!!.itemCount == 1 && shown(friends, R.id.tvSeeAll) }

        // See All lists all three requests, and accepting the first leaves two. The screen tagged
        // FriendRequestSee must be an InviteFriendSeeAll.
        friends.findViewById<View>(R.id.tvSeeAll).performClick()
        val seeAll = screen(main, "FriendRequestSee")
        val all = seeAll.findViewById<RecyclerView>(R.id.rvList)
        waitUntil { all.adapter?.itemCount == 3 }
        row(all, 0).findViewById<View>(R.id.rtvAccept).performClick()
        waitUntil { all.adapter?.itemCount == 2 }
        assertTrue(main.supportFragmentManager.findFragmentByTag("FriendRequestSee") is InviteFriendSeeAll)

        // Back returns to the Friends tab, where unfriending row 0 must record unfriended for Ann
        // and Bob.
        main.onBackPressed()
        row(friendList, 0).findViewById<View>(R.id.rtvUnFriend).performClick()
        waitUntil { invitationStatuses(ANN, BOB) == listOf("unfriended") }
    }

    @Test fun recycledRequestRowsOfUsersWithoutImagesShowTheirButtonsAndRemovedRowsGo() {
        val activity = bareActivity()
        // The first request has isDelete "yes" and one empty image entry. The second is a bare
        // UserDTO with no images.
        val requests = arrayListOf<Any>(UserDTO().apply { isDelete = "yes"; imageList.add(UtilityDTO()) }, UserDTO())
        val seeAll = FriendAdapterSee(activity, requests)
        assertEquals(View.VISIBLE, seeAll.boundRow(FrameLayout(activity), 0, 1).findViewById<View>(R.id.rtvAccept).visibility)
        assertEquals(View.VISIBLE, FriendRequestAdapter(activity, ArrayList(requests)).boundRow(FrameLayout(activity), 0, 1).findViewById<View>(R.id.rtvAccept).visibility)
        // removeItem(0) must drop the row from the adapter's count.
        seeAll.removeItem(0)
        assertEquals(1, seeAll.itemCount)
    }

    /**
     * Opening a friend's profile and going back must leave the Friends tab's unfriend button
     * working.
     */
    @Test fun unfriendWorksAfterOpeningThatFriendsProfile() {
        val main = signIn("ann@example.com", "password1")
        val friends = openFriendsTab(main)
        row(friends.findViewById(R.id.rvFriendList), 0).findViewById<View>(R.id.rivImageFriend).performClick()
        screen(main, "UserProfile")
        main.onBackPressed()
        waitUntil { main.supportFragmentManager.findFragmentByTag("UserProfile") == null }
        row(friends.findViewById(R.id.rvFriendList), 0).findViewById<View>(R.id.rtvUnFriend).performClick()
        waitUntil { invitationStatuses(ANN, BOB) == listOf("unfriended") }
    }

    @Test fun aFriendWithoutALastNameCanBeMessagedFromTheProfile() {
        // Bob's last name is cleared, so the profile's message button is tried for a friend
        // without a last name; it must open SingleChat.
        api("edit-profile", "token" to "seed-token-bob", "last_name" to "")
        val main = signIn("ann@example.com", "password1")
        val friends = openFriendsTab(main)
        row(friends.findViewById(R.id.rvFriendList), 0).findViewById<View>(R.id.rivImageFriend).performClick()
        val profile = screen(main, "UserProfile")
        waitUntil { shown(profile, R.id.llSendUnFriend) }
        profile.findViewById<View>(R.id.rtvSendMessage).performClick()
        screen(main, "SingleChat")
    }
}
