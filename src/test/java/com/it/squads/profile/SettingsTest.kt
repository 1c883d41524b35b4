/*
 * Drives the settings area end to end on Robolectric. Each test signs in as Ann and opens Settings
 * from the drawer. It then acts on the real views and checks the backend record read through
 * user() and, where it matters, the AppSession user. The @Before reset gives every test the same
 * seeded backend state. The tests cover the filter screen, the three toggle switches with the
 * hidden-profile gate on the drawer, and the about screen's contact cards and the intents they
 * launch.
 */
package com.it.squads.profile

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar
import com.it.squads.R
import com.it.squads.TestBackend
import com.it.squads.dialog.DialogConfirm
import com.it.squads.util.AppSession
import com.it.squads.waitUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun resetBackend() = TestBackend.reset()

    @Test fun filtersSaveTheDistanceAndAgeRange() {
        val main = signIn("ann@example.com", "password1")
        clickDrawerItem(main, R.string.settings)
        screen(main, "Settings").findViewById<View>(R.id.tvMyFilter).performClick()
        val filter = screen(main, "Filter")
        filter.findViewById<CrystalSeekbar>(R.id.rangeSeekbar1).setMinStartValue(500f).apply()
        // Age range set to 21–35; apply() commits the start values set just before it.
        filter.findViewById<CrystalRangeSeekbar>(R.id.rangeSeekbar2).setMinStartValue(21f).setMaxStartValue(35f).apply()
        assertEquals(" 500+ mil.", filter.findViewById<TextView>(R.id.tvDistance).text.toString())
        filter.findViewById<View>(R.id.cvButton).performClick()
        // Waiting for Settings again confirms the filter screen has saved and closed before the
        // backend is read.
        screen(main, "Settings")
        assertEquals(listOf("501", "21", "35"), listOf("distance", "min_age", "max_age").map { user("ann@example.com").getString(it) })
        // The session copy must hold the same distance as the backend, as an Int.
        assertEquals(501, AppSession.getInstance(app).user!!.distance)
    }

    @Test fun togglesAreSavedAndAHiddenProfileGatesTheDrawer() {
        val main = signIn("ann@example.com", "password1")
        clickDrawerItem(main, R.string.settings)
        val settings = screen(main, "Settings")
        val session = AppSession.getInstance(app)
        settings.findViewById<View>(R.id.switchHideProfile).performClick()
        waitUntil { session.user!!.hideProfile == "yes" }
        settings.findViewById<View>(R.id.switchNotification).performClick()
        waitUntil { session.user!!.notificationStatus == "no" }
        settings.findViewById<View>(R.id.switchSound).performClick()
        waitUntil { session.user!!.notificationSound == "no" }
        assertEquals(listOf("yes", "no", "no"), listOf("hide_profile", "notification_status", "notification_sound").map { user("ann@example.com").getString(it) })

        // With the profile now hidden, the create-squad entry shows a confirm dialog instead of
        // opening the member step.
        clickDrawerItem(main, R.string.create_squad)
        val gate = ShadowDialog.getLatestDialog()
        assertTrue(gate is DialogConfirm && gate.findViewById<TextView>(R.id.tvMessage).text.contains("hidden your profile"))
        assertNull(main.supportFragmentManager.findFragmentByTag("CreateSquadAddUser"))
        // The dialog's second button leads back to Settings.
        gate.findViewById<View>(R.id.tvButton2).performClick()
        screen(main, "Settings")
    }

    @Test fun aboutTheAppShowsTheServerContactsAndEachCardOpensItsIntent() {
        // CALL_PHONE is granted so the phone card's ACTION_CALL intent can be started.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // Registers an activity for a mailto SENDTO intent, so a resolve check on that intent
        // finds a handler.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "example.mail"; name = "Compose" } })
        val main = signIn("ann@example.com", "password1")
        clickDrawerItem(main, R.string.settings)
        screen(main, "Settings").findViewById<View>(R.id.tvAboutApp).performClick()
        val about = screen(main, "AboutApp")
        val cards = listOf(R.id.tvAddress, R.id.tvWebsite, R.id.tvPhone, R.id.tvMail)
        // The contact texts fill in after a server reply, so the test waits for the address before
        // reading all four.
        waitUntil { about.findViewById<TextView>(R.id.tvAddress).text.isNotEmpty() }
        assertEquals(listOf("1 Example Street, Springfield", "http://app.example/", "+15550100000", "support@app.example"),
            cards.map { about.findViewById<TextView>(it).text.toString() })
        // Clears earlier launches so each nextStartedActivity below belongs to the card just
        // clicked.
        shadowOf(main).clearNextStartedActivities()
        // Clicks the cards in this order and pairs each with the intent it launched, giving the
        // lists checked on the next lines.
        val opened = listOf(R.id.cvAddress, R.id.cvWebsite, R.id.cvPhone, R.id.cvMail).map {
            about.findViewById<View>(it).performClick()
            shadowOf(main).nextStartedActivity
        }
        assertEquals(listOf("geo:37.7749,-122.4194", "http://app.example/", "tel:+15550100000", "mailto:"), opened.map { it.dataString })
        assertEquals(listOf(Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_CALL, Intent.ACTION_SENDTO), opened.map { it.action })
        // The address card targets the maps app package directly.
        assertEquals("com.google.android.apps.maps", opened[0].`package`)
        // The recipient travels in EXTRA_EMAIL while the data stays a bare mailto:.
        assertArrayEquals(arrayOf("support@app.example"), opened[3].getStringArrayExtra(Intent.EXTRA_EMAIL))
    }
}
