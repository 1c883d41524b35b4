/*
 * Walks the squad-creation wizard through MainActivity: members first, then category, then
 * location. At each step it checks what the backend stores and which dialogs and toasts appear.
 * categoryStepWithBob is the shared start for the later steps. Screens and rows are found by
 * fragment tag and shown text through the helpers in SquadTest.kt. Two tests skip the activity and
 * drive the list adapters on a bare activity to check filtering and row recycling. The backend is
 * reset before each test.
 */
package com.it.squads.squads

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.TestBackend
import com.it.squads.adapter.AddCategoryAdapter
import com.it.squads.adapter.AddUseSingleAdapter
import com.it.squads.adapter.AddUserAdapter
import com.it.squads.bareActivity
import com.it.squads.boundRow
import com.it.squads.dialog.DialogOther
import com.it.squads.dialog.DialogSquadsCreated
import com.it.squads.dialog.DialogValidation
import com.it.squads.dto.UserDTO
import com.it.squads.dto.UtilityDTO
import com.it.squads.ui.CreateSquadLocation
import com.it.squads.util.AppSession
import com.it.squads.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CreateSquadTest {
    /**
     * Toast expected when Next is tapped on the category step with nothing chosen.
     */
    private val pickFirst = "Oh no! We know you’re excited, but you need to pick an activity first."

    @Before fun resetBackend() = TestBackend.reset()

    /** Ann's new squad, with Bob picked as its member, at its category step. */
    private fun categoryStepWithBob(main: MainActivity): Fragment {
        // Drawer entry 1 opens the member step for a user not already in a squad.
        main.drawer(1)
        val members = main.screen("CreateSquadAddUser")
        members.row(R.id.rvUserList, "Bob").performClick()
        // cvButton confirms the picked members and moves on to the category step.
        members.click(R.id.cvButton)
        return main.screen("CreateSquadCategoryList")
    }

    @Test fun createSquadInThreeStepsOpensItWithTheCreatedDialog() {
        val main = login("ann@example.com", "password1")
        val category = categoryStepWithBob(main)
        // The tap is what chooses the category; row() on its own only scrolls to it.
        category.row(R.id.rvList, "Brunch").performClick()
        category.click(R.id.cvNext)
        val location = main.screen("CreateSquadLocation")
        // The location step starts from Ann's stored place, here Springfield.
        assertEquals("Springfield", location.text(R.id.tvLocation))
        location.requireView().findViewById<EditText>(R.id.etAbout).setText("Brunch on Sunday")
        location.click(R.id.cvButton)
        val details = main.screen("SquadDetails")
        // The details screen fills in after the create call returns, so its name is polled.
        waitUntil { details.text(R.id.tvName) == "Ann, Bob" }
        val squad = squadOf(ANN)
        // The new squad lists the creator first, then the picked member.
        assertEquals("[\"$ANN\",\"$BOB\"]", squad.getJSONArray("users").toString())
        assertEquals(listOf("Brunch", "Springfield", "Brunch on Sunday"), listOf("category_name", "location", "description").map { squad.getString(it) })
        // single() also proves the created dialog was shown exactly once.
        val created = ShadowDialog.getShownDialogs().filterIsInstance<DialogSquadsCreated>().single()
        assertEquals("Brunch", created.findViewById<TextView>(R.id.tvCategory).text.toString())
        // Keep swapping closes the dialog and goes to the search screen.
        created.findViewById<View>(R.id.tvKeepSwapping).performClick()
        main.screen("Search")
    }

    @Test fun memberStepNeedsOneMemberRefusesAFifthAndSkipsUsersInASquad() {
        // Three extra users give enough candidates to attempt a fifth pick.
        listOf("eve", "finn", "gus").forEach { register(it) }
        val main = login("ann@example.com", "password1")
        main.drawer(1)
        val members = main.screen("CreateSquadAddUser")
        // Continuing with no member picked is refused with a toast.
        members.click(R.id.cvButton)
        assertEquals("Select at least 1 member", ShadowToast.getTextOfLatestToast())
        listOf("Cara", "Bob", "Eve", "Finn").forEach { members.row(R.id.rvUserList, it).performClick() }
        // A fifth pick is refused, and the selected list stays at four entries.
        members.row(R.id.rvUserList, "Gus").performClick()
        assertEquals("There can only be 4 people per squad!", ShadowToast.getTextOfLatestToast())
        assertEquals(4, members.requireView().findViewById<RecyclerView>(R.id.rvSelectedUserList).adapter!!.itemCount)
    }

    @Test fun categoryAndLocationStepsRefuseNoneThenTakeOtherWithANameAndTheGpsPlace() {
        // Clears Ann's stored location, city and state so the location step starts empty and only
        // the GPS lookup can fill it.
        api("edit-profile", "seed-token-ann", "location" to "", "city" to "", "state" to "")
        val main = login("ann@example.com", "password1")
        val category = categoryStepWithBob(main)
        // Only scrolls to Other without selecting it, so Next below still has no category.
        category.row(R.id.rvList, "Other")
        category.click(R.id.cvNext)
        assertEquals(pickFirst, ShadowToast.getTextOfLatestToast())
        category.row(R.id.rvList, "Other").performClick()
        val other = ShadowDialog.getLatestDialog() as DialogOther
        // Confirming an empty name keeps the dialog open and sets the field error to the
        // R.string.other text.
        other.findViewById<View>(R.id.tvButton2).performClick()
        assertEquals(main.getString(R.string.other), other.findViewById<EditText>(R.id.etOther).error.toString())
        other.findViewById<EditText>(R.id.etOther).setText("karaoke")
        // A named Other both chooses the category and moves straight to the location step.
        other.findViewById<View>(R.id.tvButton2).performClick()
        val location = main.screen("CreateSquadLocation") as CreateSquadLocation
        // With no location, the step shows a validation dialog instead of saving.
        location.click(R.id.cvButton)
        assertTrue(ShadowDialog.getLatestDialog() is DialogValidation)
        val app = RuntimeEnvironment.getApplication()
        // The current-location button needs both location permissions, an enabled GPS provider and
        // a last known fix, all set up here.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 37.8; longitude = -122.27 })
        // The fragment's geocode field is the Geocoder whose shadow hands back this address for
        // the fix.
        shadowOf(location.geocode).setFromLocation(listOf(Address(Locale.US).apply {
            locality = "Oakland"; adminArea = "CA"; countryName = "United States"; latitude = 37.8; longitude = -122.27; setAddressLine(0, "Oakland, CA")
        }))
        location.click(R.id.ivCurrentLocation)
        // The shown place joins locality, admin area and country with commas.
        assertEquals("Oakland, CA, United States", location.text(R.id.tvLocation))
        location.click(R.id.cvButton)
        main.screen("SquadDetails")
        // Waits until the backend holds two squads, the new one included.
        waitUntil { TestBackend.state().getJSONArray("squads").length() == 2 }
        val squad = squadOf(ANN)
        // The stored category is capitalised from the typed "karaoke"; city and latitude come from
        // the geocoded address.
        assertEquals(listOf("Karaoke", "Oakland, CA, United States", "Oakland", "37.8"), listOf("category_name", "location", "city", "lat").map { squad.getString(it) })
    }

    @Test fun creatorEditsTheSquadThroughTheWizard() {
        // Cara leads a squad, so login opens its details, where the edit button appears.
        val main = login("cara@example.com", "password3")
        val details = main.screen("SquadDetails")
        waitUntil { details.shown(R.id.ivEditSquad) }
        details.click(R.id.ivEditSquad)
        // Editing skips the member step and starts at the category step.
        val category = main.screen("CreateSquadCategoryList")
        category.row(R.id.rvList, "Hiking").performClick()
        category.click(R.id.cvNext)
        val location = main.screen("CreateSquadLocation")
        // The location step is prefilled with the squad's current place and description.
        assertEquals(listOf("Springfield Park", "Looking for a squad for live music tonight."), listOf(location.text(R.id.tvLocation), location.text(R.id.etAbout)))
        location.requireView().findViewById<EditText>(R.id.etAbout).setText("Hiking at dawn")
        location.click(R.id.cvButton)
        // The update is saved asynchronously, so the backend is polled for the new description.
        waitUntil { squadOf("5f00000000000000000000e3").getString("description") == "Hiking at dawn" }
        assertEquals("Hiking", squadOf("5f00000000000000000000e3").getString("category_name"))
        // A new details fragment replaces the old one and shows the new category.
        waitUntil { main.screen("SquadDetails").let { it !== details && it.text(R.id.tvCategory) == "Hiking" } }
    }

    @Test fun createdDialogsChatNowClosesIt() {
        val main = login("ann@example.com", "password1")
        val category = categoryStepWithBob(main)
        category.row(R.id.rvList, "Brunch").performClick()
        category.click(R.id.cvNext)
        main.screen("CreateSquadLocation").click(R.id.cvButton)
        waitUntil { ShadowDialog.getShownDialogs().any { it is DialogSquadsCreated } }
        val created = ShadowDialog.getShownDialogs().filterIsInstance<DialogSquadsCreated>().single()
        // Chat now must dismiss the created dialog.
        created.findViewById<View>(R.id.tvChatNow).performClick()
        assertTrue(!created.isShowing)
    }

    @Test fun categoryAndUserSearchesShowTheirMatches() {
        val activity = bareActivity()
        val categories = AddCategoryAdapter(activity, arrayListOf<Any>(UtilityDTO().apply { categoryName = "brunch" }, UtilityDTO().apply { categoryName = "live music" }))
        // Filter works on a worker thread and posts its results, so the count is polled; "music"
        // matches only "live music", giving 1.
        categories.getFilter().filter("music")
        waitUntil { categories.itemCount == 1 }
        val users = AddUserAdapter(activity, arrayListOf<Any>(UserDTO().apply { firstName = "ann" }))
        // "zed" matches no name, leaving 0 rows.
        users.getFilter().filter("zed")
        waitUntil { users.itemCount == 0 }
    }

    @Test fun recycledRowsOfUsersWithoutImagesShowTheDefaultImage() {
        val activity = bareActivity()
        AppSession.getInstance(activity).user = UserDTO().apply { id = "me" }
        val photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // Runs on each row before binding and leaves a photo in the image view, as a reused row
        // would have.
        val shownPhoto: (View) -> Unit = { it.findViewById<ImageView>(R.id.rIvItem).setImageBitmap(photo) }
        val users = arrayListOf<Any>(UserDTO().apply { firstName = "eve" })
        for (row in listOf(AddUseSingleAdapter(activity, users).boundRow(FrameLayout(activity), 0, before = shownPhoto),
                AddUserAdapter(activity, users).boundRow(FrameLayout(activity), 0, before = shownPhoto)))
            // After binding a user without an image, the row must not still show the leftover
            // bitmap; a drawable that is not a BitmapDrawable also passes.
            assertNotSame(photo, (row.findViewById<ImageView>(R.id.rIvItem).drawable as? BitmapDrawable)?.bitmap)
    }

    @Test fun memberListAppendsTheNextPageAndPullToRefreshStartsAgain() {
        // With 98 extra users, the list is expected to show a first page of 100 and one more row
        // after it.
        repeat(98) { register("user$it") }
        val main = login("ann@example.com", "password1")
        main.drawer(1)
        val members = main.screen("CreateSquadAddUser")
        val list = members.requireView().findViewById<RecyclerView>(R.id.rvUserList)
        waitUntil { list.adapter!!.itemCount == 100 }
        // Scrolling to the last row loads the next page, which is appended to give 101.
        list.scrollToPosition(99)
        waitUntil { list.adapter!!.itemCount == 101 }
        list.scrollToPosition(0)
        val refresh = members.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Refreshing reloads from the first page, dropping the appended row.
        waitUntil { list.adapter!!.itemCount == 100 }
    }

    @Test fun otherKeepsItsChipAfterACancelAndItsNameAfterGoingBack() {
        val main = login("ann@example.com", "password1")
        val category = categoryStepWithBob(main)
        category.row(R.id.rvList, "Other").performClick()
        // tvButton1 cancels the Other dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvButton1).performClick()
        // After the cancel, the Other chip is still there to tap again.
        category.row(R.id.rvList, "Other").performClick()
        val other = ShadowDialog.getLatestDialog() as DialogOther
        other.findViewById<EditText>(R.id.etOther).setText("karaoke")
        other.findViewById<View>(R.id.tvButton2).performClick()
        val location = main.screen("CreateSquadLocation")
        // Back leaves the location step; the wait makes sure its fragment is gone before the
        // category step is used.
        main.onBackPressed()
        waitUntil { main.supportFragmentManager.findFragmentByTag("CreateSquadLocation") == null }
        // The chip now shows the typed name, capitalised.
        category.row(R.id.rvList, "Karaoke").performClick()
        category.click(R.id.cvNext)
        // Going forward again builds a fresh location fragment rather than reusing the old one.
        assertTrue(main.screen("CreateSquadLocation") !== location)
    }
}
