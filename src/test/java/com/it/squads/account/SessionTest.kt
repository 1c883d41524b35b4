/*
 * Checks the account actions MainActivity offers once signed in, starting each test as a seeded
 * user without going through StartActivity. Setup resets the backend, fetches the server settings
 * through BaseUrlTask, and puts a user with id, token and email in the session. It builds
 * MainActivity once the settings have arrived and waits until the Home screen has a view. Log out
 * and delete both end by starting StartActivity, which the test builds from the captured intent to
 * check that it reaches Welcome with no user in the session.
 */
package com.it.squads.account

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.StartActivity
import com.it.squads.TestBackend
import com.it.squads.dialog.DialogConfirm
import com.it.squads.dto.UserDTO
import com.it.squads.tasks.BaseUrlTask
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

/** Account jobs hosted by MainActivity: log out and delete account from Settings, terms pages from Settings, exit. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val application = RuntimeEnvironment.getApplication()
    private val session get() = AppSession.getInstance(application)
    private lateinit var main: MainActivity

    @Before fun startAsBob() {
        TestBackend.reset()
        // The settings arrive later, so they are awaited only after the user is stored.
        BaseUrlTask(application).getData()
        session.user = UserDTO().apply { id = "5f00000000000000000000e2"; token = "seed-token-bob"; email = "bob@example.com" }
        waitUntil { session.urls != null }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { main.supportFragmentManager.findFragmentByTag("Home")?.view != null }
    }

    private fun screen(tag: String) = main.supportFragmentManager.findFragmentByTag(tag)?.takeIf { it.view != null }

    /**
     * Row 8 of the menu list opens Settings, and that row must be laid out before it can be
     * clicked.
     */
    private fun openSettings(): View {
        val menu = main.findViewById<RecyclerView>(R.id.rvList)
        waitUntil { menu.findViewHolderForAdapterPosition(8) != null }
        menu.findViewHolderForAdapterPosition(8)!!.itemView.performClick()
        waitUntil { screen("Settings") != null }
        return screen("Settings")!!.requireView()
    }

    /**
     * Checks that the latest confirmation shows message, then presses its second, confirming
     * button.
     */
    private fun confirm(message: Int) {
        val dialog = ShadowDialog.getLatestDialog() as DialogConfirm
        assertEquals(application.getString(message), dialog.findViewById<TextView>(R.id.tvMessage).text.toString())
        dialog.findViewById<View>(R.id.tvButton2).performClick()
    }

    /**
     * nextStartedActivity pops each intent, so activities other than StartActivity are skipped.
     * The captured intent then starts StartActivity, which must reach Welcome.
     */
    private fun restartsAtWelcome() {
        var started: Intent? = null
        waitUntil { shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == StartActivity::class.java.name }?.also { started = it } != null }
        assertNull(session.user)
        val start = Robolectric.buildActivity(StartActivity::class.java, started).setup().get()
        waitUntil { start.supportFragmentManager.findFragmentByTag("Welcome") != null }
    }

    @Test fun logOutFromSettingsReturnsToWelcome() {
        // cvDelete leads to the log-out confirmation, and in the next test tvLogout leads to the
        // delete one; the asserted messages tie each view to its action.
        openSettings().findViewById<View>(R.id.cvDelete).performClick()
        confirm(R.string.logout_confirm)
        restartsAtWelcome()
        assertTrue(main.isFinishing)
    }

    @Test fun deleteAccountFromSettingsRemovesTheUserAndLogsOut() {
        openSettings().findViewById<View>(R.id.tvLogout).performClick()
        confirm(R.string.delete_squad_confirm)
        restartsAtWelcome()
        val users = TestBackend.state().getJSONArray("users")
        // The record stays in the backend state, marked deleted, and single() shows it is still
        // the only record with that id.
        val bob = (0 until users.length()).map { users.getJSONObject(it) }.single { it.getString("_id") == "5f00000000000000000000e2" }
        assertTrue(bob.optBoolean("deleted"))
    }

    @Test fun settingsOpensTheTermsAndPrivacyPages() {
        val settings = openSettings()
        // Both buttons open the same TCPP screen with their own type argument, and Back must close
        // it before the next button is tried.
        for ((button, type) in listOf(R.id.tvTermService to "terms_condition", R.id.tvPrivacyPolicy to "privacy_policy")) {
            settings.findViewById<View>(button).performClick()
            waitUntil { screen("TCPP") != null }
            assertEquals(type, screen("TCPP")!!.requireArguments().getString("type"))
            main.onBackPressed()
            waitUntil { screen("TCPP") == null }
        }
    }

    @Test fun backOnTheRootScreenAsksBeforeExiting() {
        // On the root screen Back asks first, and confirming finishes MainActivity.
        main.onBackPressed()
        confirm(R.string.exit_confirm)
        assertTrue(main.isFinishing)
    }
}
