/*
 * Exercises the invite-friends screen under Robolectric against a freshly reset TestBackend and a
 * fake address book registered under the contacts authority. ContactsProvider answers both the
 * contact listing and the per-contact phone query the screen makes. Each test signs in, opens the
 * screen through the drawer, then drives rows, buttons, dialogs and spans. It checks the UI and
 * also the backend's recorded invitations. setUp must run first so that the backend data and the
 * provider exist before the screen queries them.
 */
package com.it.squads.friends

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.text.Spannable
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.TestBackend
import com.it.squads.adapter.InviteFriendAdapter
import com.it.squads.dto.UserDTO
import com.it.squads.util.AppSession
import com.it.squads.waitUntil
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
import org.robolectric.shadows.ShadowToast

/** The phone's address book: Bob (a friend), Cara (a Squads user) and Zed (not on Squads). */
class ContactsProvider : ContentProvider() {
    /**
     * A contact's index in this list is also the _ID that query returns, and the phone branch
     * looks numbers up by that index, so order matters: Bob 0, Cara 1, Zed 2. The number formats
     * are deliberately mixed.
     */
    private val contacts = listOf("Bob" to "+1 555 000 0002", "Cara" to "(555) 000-0003", "Zed" to "5559990000")

    /**
     * Returning true reports the provider as successfully loaded.
     */
    override fun onCreate() = true

    /**
     * Branches on the first path segment. A "contacts" URI gets every contact as a row of (_ID,
     * display name, HAS_PHONE_NUMBER 1). Any other URI is treated as a phone lookup and returns a
     * single NUMBER row. Example: selection arguments ["2"] give "5559990000", Zed's number. The
     * phone branch needs non-null arguments whose first element parses to 0..2; otherwise it
     * throws.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, arguments: Array<String>?, sortOrder: String?): Cursor =
        if (uri.pathSegments[0] == "contacts") MatrixCursor(arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.HAS_PHONE_NUMBER)).apply { contacts.forEachIndexed { index, contact -> addRow(arrayOf(index, contact.first, 1)) } }
        else MatrixCursor(arrayOf(Phone.NUMBER)).apply { addRow(arrayOf(contacts[arguments!![0].toInt()].second)) }

    /**
     * Type lookup, insert, delete and update are inert: null or 0 rows, with nothing stored.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, arguments: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, arguments: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class InviteTest {
    /**
     * A getter rather than a stored value, so every access reaches the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The provider is bound to ContactsContract.AUTHORITY, so the app's contact queries reach
     * ContactsProvider instead of a real address book.
     */
    @Before fun setUp() {
        TestBackend.reset()
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
    }

    /**
     * Waits until the fragment tagged "InviteFriendList" is on top with a view, then returns that
     * view.
     */
    private fun openInvite(main: MainActivity): View {
        clickDrawerItem(main, R.string.invite_friend)
        return screen(main, "InviteFriendList")
    }

    /**
     * Matches the first name case-insensitively, so "cara" finds Cara. first throws when no row
     * matches, and any searched item that is not a UserDTO fails the cast.
     */
    private fun rowNamed(list: RecyclerView, name: String): View {
        val adapter = list.adapter as InviteFriendAdapter
        val position = (0 until adapter.itemCount).first { (adapter.list[it] as UserDTO).firstName.equals(name, true) }
        return row(list, position)
    }

    @Test fun contactsAreMatchedAndTheSelectedOnesAreInvitedBySms() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val main = signIn("ann@example.com", "password1")
        val invite = openInvite(main)
        val list = invite.findViewById<RecyclerView>(R.id.rvInviteFriend)
        waitUntil { list.adapter!!.itemCount == 6 && shown(invite, R.id.llInviteView) }
        // Squads users, contacts to invite, friends: each section under its header.
        assertEquals(listOf(1, 2, 1, 0, 1, 3), (0 until 6).map { (((list.adapter as InviteFriendAdapter).list[it]) as UserDTO).viewType })
        // The row lookup ignores case, but the shown name is compared exactly as the text is
        // displayed.
        assertEquals("Cara diaz", rowNamed(list, "cara").findViewById<TextView>(R.id.tvName).text.toString())

        // Pressing invite with nothing selected must only show a toast and record no invitation on
        // the server.
        invite.findViewById<View>(R.id.cvButton1).performClick()
        assertEquals("No contact selected", ShadowToast.getTextOfLatestToast())
        assertEquals(0, TestBackend.state().getJSONArray("mobileInvitations").length())

        // Selecting Zed, the contact not on Squads, brings up the invite button before it is
        // pressed again.
        rowNamed(list, "Zed").performClick()
        waitUntil { shown(invite, R.id.cvButton1) }
        invite.findViewById<View>(R.id.cvButton1).performClick()
        // nextStartedActivity pops the queue of started intents, so the SMS intent must be the
        // next one started.
        val sms = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sms.action)
        // Zed's number has no punctuation, so it appears unchanged in the smsto URI.
        assertEquals("smsto:5559990000", sms.dataString)
        assertTrue(sms.getStringExtra("sms_body")!!.endsWith(" http://app.example/"))
        // The server record is written asynchronously, so the test waits for it before reading the
        // number.
        waitUntil { TestBackend.state().getJSONArray("mobileInvitations").length() == 1 }
        assertEquals("5559990000", TestBackend.state().getJSONArray("mobileInvitations").getJSONObject(0).getString("mobile_number"))
    }

    /**
     * Tapping the pending badge opens a confirm dialog. tvButton1 must leave the request pending,
     * and only tvButton2 deletes it.
     */
    @Test fun aSquadsContactGetsARequestThatIsCancelledOnlyAfterConfirming() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val main = signIn("ann@example.com", "password1")
        val list = openInvite(main).findViewById<RecyclerView>(R.id.rvInviteFriend)
        waitUntil { list.adapter!!.itemCount == 6 }
        rowNamed(list, "cara").findViewById<View>(R.id.rtvAddFriend).performClick()
        waitUntil { invitationStatuses(ANN, CARA) == listOf("pending") && (rowNamed(list, "cara").findViewById<View>(R.id.rtvPending)).visibility == View.VISIBLE }
        rowNamed(list, "cara").findViewById<View>(R.id.rtvPending).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvButton1).performClick()
        assertEquals(listOf("pending"), invitationStatuses(ANN, CARA))
        rowNamed(list, "cara").findViewById<View>(R.id.rtvPending).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvButton2).performClick()
        waitUntil { invitationStatuses(ANN, CARA) == listOf("deleted") }
    }

    /**
     * Row 0 is the Squads-users header; its See all link opens the "FriendRequestSee" list, and
     * adding from there must also create a pending request.
     */
    @Test fun seeAllOfTheSquadsContactsSendsARequest() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val main = signIn("ann@example.com", "password1")
        val list = openInvite(main).findViewById<RecyclerView>(R.id.rvInviteFriend)
        waitUntil { list.adapter!!.itemCount == 6 }
        row(list, 0).findViewById<View>(R.id.tvSeeAll).performClick()
        val seeAll = screen(main, "FriendRequestSee").findViewById<RecyclerView>(R.id.rvList)
        row(seeAll, 0).findViewById<View>(R.id.rtvAddFriend).performClick()
        waitUntil { row(seeAll, 0).findViewById<View>(R.id.rtvPending).visibility == View.VISIBLE }
        assertEquals(listOf("pending"), invitationStatuses(ANN, CARA))
    }

    /**
     * No contacts permission is granted here. Ann's mobile number is blanked in the session before
     * the screen opens, so the mobile prompt must replace the main layout.
     */
    @Test fun withoutAMobileNumberThePhonePromptShowsFirst() {
        val main = signIn("ann@example.com", "password1")
        val session = AppSession.getInstance(app)
        // Assigning the modified user back through the setter stores it in the session before
        // openInvite reads it.
        session.user = session.user!!.apply { mobileNumber = "" }
        val invite = openInvite(main)
        waitUntil { shown(invite, R.id.llMobileNumber) }
        assertFalse(shown(invite, R.id.rlMain))
        // The prompt's link is a ClickableSpan inside the text, so the test calls the first span's
        // onClick directly. It must open a bottom sheet containing the etReportUser field.
        val prompt = invite.findViewById<TextView>(R.id.tvEnterContact)
        (prompt.text as Spannable).let { it.getSpans(0, it.length, ClickableSpan::class.java)[0].onClick(prompt) }
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet is BottomSheetDialog && sheet.isShowing && sheet.findViewById<View>(R.id.etReportUser) != null)
    }
}
