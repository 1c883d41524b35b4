/*
 * Checks what StartActivity does on launch for a new user, a stored user, a forced update and a
 * rotation, each against a backend returned to its seed before the test. Each test builds the
 * activity, then polls with waitUntil until the expected screen, started activity or session value
 * appears. The session is fetched through AppSession.getInstance on every read, because reset
 * replaces the instance between tests.
 */
package com.it.squads

import android.app.Dialog
import com.it.squads.dialog.DialogAppUpdate
import com.it.squads.dto.UserDTO
import com.it.squads.util.AppSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val session get() = AppSession.getInstance(org.robolectric.RuntimeEnvironment.getApplication())

    @Before fun resetBackend() = TestBackend.reset()

    @Test fun newUserReachesWelcome() {
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        waitUntil { activity.supportFragmentManager.findFragmentByTag("Welcome") != null }
        assertTrue(session.urls!!.baseUrl.isNotEmpty())
    }

    @Test fun storedUserIsLoggedInAgainAndLandsInMainActivity() {
        // A stored user with a login id and password makes start-up sign in again instead of
        // stopping at Welcome.
        session.user = UserDTO().apply { email = "ann@example.com" }
        session.loginId = "ann@example.com"
        session.password = "password1"
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        waitUntil { shadowOf(activity).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        // The stored user had no token, so this seeded token can only come from a fresh sign-in.
        assertEquals("seed-token-ann", session.user!!.token)
        assertTrue(activity.isFinishing)
    }

    @Test fun forcefulUpdateKeepsTheDialogUpOnTheNextStart() {
        // The backend's settings reply now asks for a forced update, and the first start stores
        // that in session.urls.
        TestBackend.set("is_updates_android", "forcefully")
        val first = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        waitUntil { session.urls?.isUpdateAndroid == "forcefully" }
        first.finish()
        // The second start shows the dialog before any wait, from the setting the first start
        // stored.
        val next = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is DialogAppUpdate && dialog.isShowing)
        // A forced update hides the Later button, so the dialog offers no way to dismiss it.
        assertEquals(android.view.View.GONE, dialog.findViewById<android.view.View>(R.id.tvLater).visibility)
        // Five seconds of looper time pass; afterwards the dialog must still be up and no splash
        // fragment may be present.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        assertTrue(dialog.isShowing)
        assertTrue(next.supportFragmentManager.findFragmentByTag("Splash") == null)
    }

    @Test fun rotatingDuringTheSplashOrWelcomesOpeningStillReachesTheNextScreen() {
        // isLogout starts at Welcome without trying a stored user; the recreate happens once
        // Welcome has a view, and the new instance must still give its pager an adapter.
        val welcome = Robolectric.buildActivity(StartActivity::class.java, android.content.Intent().putExtra("isLogout", true)).setup()
        waitUntil { welcome.get().supportFragmentManager.findFragmentByTag("Welcome")?.view != null }
        welcome.recreate()
        waitUntil { welcome.get().supportFragmentManager.findFragmentByTag("Welcome")?.view?.findViewById<androidx.viewpager.widget.ViewPager>(R.id.vwPager)?.adapter != null }
        session.user = UserDTO().apply { email = "ann@example.com" }
        session.loginId = "ann@example.com"
        session.password = "password1"
        // Recreating straight after setup rotates while the splash is up with stored credentials,
        // and the new instance must still start MainActivity.
        val splash = Robolectric.buildActivity(StartActivity::class.java).setup().recreate()
        waitUntil { shadowOf(splash.get()).nextStartedActivity?.component?.className == MainActivity::class.java.name }
    }
}
