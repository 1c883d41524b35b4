/*
 * Drives the profile screens end to end under Robolectric against a reset TestBackend. Tests cover
 * first-run completion with validation, later edits with interests and GPS location, and photo
 * uploads through pick or capture, crop and result. They also cover Instagram linking through a
 * WebView and mobile verification by code. editProfile opens the editor through the drawer and the
 * profile's edit button; choose picks dialog items by text. addPhoto runs the whole
 * pick→crop→result chain by feeding results back into MainActivity. Outcomes are checked in server
 * state and on screen. The last tests bind adapters directly to check click positions and recycled
 * rows.
 */
package com.it.squads.profile

import androidx.viewpager.widget.ViewPager
import com.it.squads.TestBackend.api

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.firebase.auth.PhoneAuthProvider
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.TestBackend
import com.it.squads.adapter.AddImageAdapter
import com.it.squads.adapter.InterestAdapter
import com.it.squads.adapter.ShowImageAdapter
import com.it.squads.bareActivity
import com.it.squads.boundRow
import com.it.squads.dialog.DialogOK
import com.it.squads.dialog.DialogValidation
import com.it.squads.dto.UtilityDTO
import com.it.squads.pager.ViewPagerCustomDuration
import com.it.squads.rowAt
import com.it.squads.show
import com.it.squads.ui.EditProfile
import com.it.squads.util.AppSession
import com.it.squads.waitUntil
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Grants camera, storage and location permissions up front, so no runtime permission prompt
     * interrupts the flows.
     */
    @Before fun setUp() {
        TestBackend.reset()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // FileProvider keeps its roots per authority for the whole JVM, while each test gets a new data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Drawer "my profile" opens UserProfile, and its edit button opens EditProfile, whose view is
     * returned.
     */
    private fun editProfile(main: MainActivity): View {
        clickDrawerItem(main, R.string.my_profile)
        screen(main, "UserProfile").findViewById<View>(R.id.fabEdit).performClick()
        return screen(main, "EditProfile")
    }

    /**
     * Opens the picker, then clicks the first TextView in the newest dialog whose text equals the
     * item exactly. withText throws if none matches.
     */
    private fun choose(edit: View, picker: Int, item: String) {
        edit.findViewById<View>(picker).performClick()
        ShadowDialog.getLatestDialog().window!!.decorView.withText(item).performClick()
    }

    /**
     * The country is fixed at "United States", which is why location labels end with it, as in
     * "Portland, Oregon, United States".
     */
    private fun address(city: String, region: String, latitude: Double, longitude: Double) = Address(Locale.US).apply {
        locality = city; adminArea = region; countryName = "United States"; this.latitude = latitude; this.longitude = longitude
    }

    /** Adds a photo from the gallery (llDevice) or the camera (llCamera) through the crop stand-in. */
    private fun addPhoto(main: MainActivity, edit: View, source: Int) {
        // The first image slot must be bound before it is clicked; the click opens the source
        // chooser.
        val images = edit.findViewById<RecyclerView>(R.id.rvImages)
        waitUntil { images.childCount > 0 }
        images.getChildAt(0).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(source).performClick()
        // Accepts either the gallery pick or the camera capture request, depending on the source
        // chosen.
        val pick = startedForResult(main) { it.action == Intent.ACTION_PICK || it.action == MediaStore.ACTION_IMAGE_CAPTURE }
        // A gallery photo is any file passed back in the result. A camera photo must be written to
        // the path the app stored in AppSession.filePath.
        val photo = if (source == R.id.llDevice) File(app.cacheDir, "gallery.png") else File(AppSession.getInstance(app).filePath)
        // Writes a real 60×60 PNG so the crop screen has a decodable image.
        photo.outputStream().use { Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A media-store cursor with no rows (moveToFirst is false) makes any lookup of the picked
        // file there find nothing. Its close does nothing.
        shadowOf(app.contentResolver).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, object : BaseCursor() {
            override fun moveToFirst() = false
            override fun close() {}
        })
        // Returns the pick result with a file URI, which should make the screen start the crop
        // activity that is awaited next.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val cropRequest = startedForResult(main) { it.component?.className == CropImageActivity::class.java.name }
        // Robolectric cannot open a FileProvider's file descriptor on JDK 17, so the crop screen gets the picture's bytes directly.
        shadowOf(app.contentResolver).registerInputStream(cropRequest.intent.data, photo.inputStream())
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropRequest.intent).setup().get()
        crop.window.decorView.withText("Crop").performClick()
        // Hands the crop activity's own result code and intent back to the request that started
        // it.
        shadowOf(main).receiveResult(cropRequest.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
    }

    @Test fun firstRunProfileIsRefusedUntilCompleteThenSavedAndShown() {
        // Eve is registered without profile details, so Home's profile button leads straight into
        // the editor.
        api("register", "email" to "eve@example.com", "password" to "password5")
        val main = signIn("eve@example.com", "password5")
        screen(main, "Home").findViewById<View>(R.id.ivProfile).performClick()
        val edit = screen(main, "EditProfile")
        edit.findViewById<View>(R.id.cvButton).performClick()
        val validation = ShadowDialog.getLatestDialog()
        assertTrue(validation is DialogValidation && validation.isShowing)
        // Saving the empty form must list all seven missing items in the validation dialog.
        for (missing in listOf(R.string.image_required, R.string.firstname, R.string.select_age, R.string.gender_req_description,
                R.string.do_you_smoke, R.string.enter_squad_location, R.string.what_is_your_astronomical_sign)) {
            assertTrue(validation.findViewById<View>(R.id.llValidation).hasText(app.getString(missing)))
        }
        validation.findViewById<View>(R.id.tvButton).performClick()
        // A rejected save must not reach the server: gender is still empty.
        assertEquals("", user("eve@example.com").getString("gender"))

        addPhoto(main, edit, R.id.llDevice)
        edit.findViewById<EditText>(R.id.etFirstName).setText("Eve")
        edit.findViewById<EditText>(R.id.etLastName).setText("Moss")
        for (id in listOf(R.id.radioFemale, R.id.radioSingle, R.id.radioSmokeNo, R.id.radioDrinkSocially)) edit.findViewById<View>(id).performClick()
        choose(edit, R.id.tvSelectAge, "30 Years")
        choose(edit, R.id.tvSelectSign, "Leo")
        choose(edit, R.id.tvSelectEducation, "High School")
        edit.findViewById<View>(R.id.etLocation).performClick()
        val search = startedForResult(main) { it.component?.className == AutocompleteActivity::class.java.name }
        val places = Robolectric.buildActivity(AutocompleteActivity::class.java, search.intent).setup().get()
        // The search screen's geocoder is stubbed with one Portland address, so the search yields
        // one match.
        shadowOf(places.geocoder).setFromLocation(listOf(address("Portland", "Oregon", 45.52, -122.68)))
        places.window.decorView.find<EditText>().setText("Portland")
        places.window.decorView.withText("Search").performClick()
        val matches = places.window.decorView.find<ListView>()
        waitUntil { matches.adapter.count == 1 }
        matches.performItemClick(matches.adapter.getView(0, null, matches), 0, 0)
        shadowOf(main).receiveResult(search.intent, shadowOf(places).resultCode, shadowOf(places).resultIntent)
        assertEquals("Portland, Oregon, United States", edit.findViewById<TextView>(R.id.etLocation).text.toString())
        // Waits for slot 0 to finish uploading, so the saved profile includes its image.
        waitUntil { (main.supportFragmentManager.findFragmentByTag("EditProfile") as EditProfile).imageList[0].type == "uploaded" }

        edit.findViewById<View>(R.id.cvButton).performClick()
        val profile = screen(main, "UserProfile")
        val saved = user("eve@example.com")
        // Values are trimmed, so surrounding whitespace in stored fields does not fail the
        // comparison.
        assertEquals(listOf("Eve", "female", "30", "Leo", "High School", "single", "no", "socially", "Portland", "45.52"),
            listOf("first_name", "gender", "age", "sign", "education", "relationship_status", "is_smoke", "is_drink", "city", "location_lat").map { saved.getString(it).trim() })
        // The saved profile's image name must be a file the backend received.
        assertTrue(TestBackend.state().getJSONArray("files").toString().contains(saved.getJSONArray("image").getJSONObject(0).getString("image")))
        assertEquals("Eve Moss, 30", profile.findViewById<TextView>(R.id.tvName).text.toString().trim())
        // Two back presses from the saved profile must lead back to Search.
        main.onBackPressed()
        main.onBackPressed()
        screen(main, "Search")
    }

    /**
     * The chosen interest must appear on the editor before location is set.
     */
    @Test fun profileIsEditedLaterWithInterestsAndTheCurrentPosition() {
        val main = signIn("bob@example.com", "password2")
        val edit = editProfile(main)
        edit.findViewById<View>(R.id.tvSelectInterest).performClick()
        val interests = screen(main, "AddInterest")
        interests.findViewById<RecyclerView>(R.id.rvList).rowWith("Music").performClick()
        interests.findViewById<View>(R.id.cvButton).performClick()
        waitUntil { edit.findViewById<TextView>(R.id.tvSelectInterest).text.toString() == "Music" }

        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is enabled with a last-known fix, and EditProfile's own geocoder is stubbed. Tapping
        // current location must therefore fill in Seattle, checked right after the click with no
        // wait.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.61; longitude = -122.33 })
        shadowOf((main.supportFragmentManager.findFragmentByTag("EditProfile") as EditProfile).geocode).setFromLocation(listOf(address("Seattle", "Washington", 47.61, -122.33)))
        edit.findViewById<View>(R.id.ivCurrentLocation).performClick()
        assertEquals("Seattle, Washington, United States", edit.findViewById<TextView>(R.id.etLocation).text.toString())
        choose(edit, R.id.tvSelectSign, "Virgo")
        edit.findViewById<EditText>(R.id.etAbout).setText("Trail runner.")
        for (id in listOf(R.id.radioSmokeNo, R.id.radioDrinkYes)) edit.findViewById<View>(id).performClick()

        edit.findViewById<View>(R.id.cvButton).performClick()
        // The drawer opened one UserProfile and saving adds a second, so the wait is for two.
        // screen then returns the newest.
        waitUntil { main.supportFragmentManager.fragments.count { it.tag == "UserProfile" } == 2 }
        val profile = screen(main, "UserProfile")
        val saved = user("bob@example.com")
        assertEquals(listOf("Trail runner.", "Seattle", "Washington", "47.61", "yes", "Virgo"), listOf("about", "city", "state", "location_lat", "is_drink", "sign").map { saved.getString(it) })
        // The server stores the interest's id, while the profile list shows its name.
        assertEquals("5f00000000000000000000a2", saved.getJSONArray("interested_in").getString(0))
        profile.findViewById<RecyclerView>(R.id.rvInterested).rowWith("Music")
    }

    /**
     * The camera photo lands in slot 1, so slot 0 must already hold Ann's photo. Removing slot 0
     * moves the uploaded photo into it.
     */
    @Test fun photosAreAddedFromTheCameraAndRemovedAndAFailedUploadFreesTheSlot() {
        val main = signIn("ann@example.com", "password1")
        val edit = editProfile(main)
        val slots = (main.supportFragmentManager.findFragmentByTag("EditProfile") as EditProfile).imageList
        addPhoto(main, edit, R.id.llCamera)
        waitUntil { slots[1].type == "uploaded" }
        val uploaded = slots[1].image
        assertTrue(TestBackend.state().getJSONArray("files").toString().contains(uploaded))
        edit.findViewById<RecyclerView>(R.id.rvImages).getChildAt(0).findViewById<View>(R.id.rivRemove).performClick()
        assertEquals(uploaded, slots[0].image)

        // With no active network the gallery upload must fail with a DialogOK. The slot it took
        // must go back to "add".
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        addPhoto(main, edit, R.id.llDevice)
        waitUntil { ShadowDialog.getLatestDialog() is DialogOK }
        assertEquals(listOf("uploaded", "add"), slots.take(2).map { it.type })
    }

    /**
     * The WebView's last loaded authorize URL is fetched over HTTP with redirects off. Its
     * Location header goes to shouldOverrideUrlLoading as the next navigation, which should
     * complete the link.
     */
    @Test fun instagramIsConnectedAndDisconnected() {
        val main = signIn("ann@example.com", "password1")
        val edit = editProfile(main)
        edit.findViewById<View>(R.id.tvConnectSocial).performClick()
        val login = ShadowDialog.getLatestDialog().window!!.decorView.find<WebView>()
        val authorize = URL(shadowOf(login).lastLoadedUrl).openConnection() as HttpURLConnection
        authorize.instanceFollowRedirects = false
        shadowOf(login).webViewClient.shouldOverrideUrlLoading(login, authorize.getHeaderField("Location"))
        waitUntil { edit.findViewById<TextView>(R.id.tvConnectSocial).text.toString() == app.getString(R.string.disconnect_instagram) }
        assertEquals("squads_insta_1", user("ann@example.com").getString("instagram_id"))
        // The profile stores three posts as a JSON string, parsed here to count them.
        assertEquals(3, org.json.JSONArray(user("ann@example.com").getString("instagram_post")).length())

        // Disconnecting needs the confirm dialog's tvButton2. After that, a logout WebView whose
        // finished page load clears instagram_id.
        edit.findViewById<View>(R.id.tvConnectSocial).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvButton2).performClick()
        val logout = ShadowDialog.getLatestDialog().findViewById<WebView>(R.id.webView)
        shadowOf(logout).webViewClient.onPageFinished(logout, shadowOf(logout).lastLoadedUrl)
        waitUntil { edit.findViewById<TextView>(R.id.tvConnectSocial).text.toString() == app.getString(R.string.connect_social_media) }
        assertEquals("", user("ann@example.com").getString("instagram_id"))
    }

    /**
     * An empty number and a missing code must each stop with a toast. Until the code is entered,
     * the server keeps the earlier number. The code PhoneAuthProvider.lastCode records then
     * completes the change, closes the sheet and relabels the button.
     */
    @Test fun mobileNumberNeedsANumberAndTheCodeBeforeItIsSaved() {
        val main = signIn("ann@example.com", "password1")
        val edit = editProfile(main)
        edit.findViewById<View>(R.id.tvUserMobileNumber).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val submit = sheet.findViewById<View>(R.id.tvReport)
        sheet.findViewById<EditText>(R.id.etReportUser).setText("")
        submit.performClick()
        assertEquals("Please enter mobile number", ShadowToast.getTextOfLatestToast())
        sheet.findViewById<EditText>(R.id.etReportUser).setText("5550000077")
        submit.performClick()
        waitUntil { sheet.findViewById<View>(R.id.etotp).visibility == View.VISIBLE }
        submit.performClick()
        assertEquals("Please enter OTP", ShadowToast.getTextOfLatestToast())
        assertEquals("+15550000001", user("ann@example.com").getString("mobile_no"))

        sheet.findViewById<EditText>(R.id.etotp).setText(PhoneAuthProvider.lastCode)
        submit.performClick()
        waitUntil { !sheet.isShowing }
        assertEquals("5550000077", user("ann@example.com").getString("mobile_no"))
        assertEquals("Change Mobile Number", edit.findViewById<TextView>(R.id.tvUserMobileNumber).text.toString())
    }

    /**
     * Each of three adapters binds row 1, removes item 0, then clicks the row now at 0. Every
     * callback must report 0, the position at click time rather than at bind time.
     */
    @Test fun imageAndInterestRowsReportTheirPositionAtClickTimeAfterARemoval() {
        val activity = bareActivity()
        val clicks = ArrayList<Int>()
        val images = { arrayListOf<Any>(UtilityDTO().apply { image = "a.png"; type = "add" }, UtilityDTO().apply { image = "b.png"; type = "add" }) }
        val shown = ShowImageAdapter(activity, images()).apply { setOnClickCallback { _, position -> clicks.add(position) } }
        val shownList = show(activity, shown).apply { rowAt(1) }
        shown.removeItem(0)
        shownList.rowAt(0).performClick()
        // Slot items get type "", and the click goes to the remove button rather than the row.
        val slots = AddImageAdapter(activity, images().onEach { (it as UtilityDTO).type = "" }).apply { setOnClickCallback { _, position -> clicks.add(position) } }
        val slotList = show(activity, slots).apply { rowAt(1) }
        slots.removeItem(0)
        slotList.rowAt(0).findViewById<View>(R.id.rivRemove).performClick()
        val interests = InterestAdapter(activity, images()).apply { setOnClickCallback { _, position -> clicks.add(position) } }
        val interestList = show(activity, interests).apply { rowAt(1) }
        interests.removeItem(0)
        interestList.rowAt(0).performClick()
        assertEquals(listOf(0, 0, 0), clicks)
    }

    @Test fun recycledInterestAndImageRowsDropWhatTheirEarlierItemShowed() {
        val activity = bareActivity()
        var clicked = false
        // The interest row is expected to behave as the "add" item: clicking it must not fire the
        // callback, and its text colour must be text_color.
        val interests = InterestAdapter(activity, arrayListOf<Any>(UtilityDTO().apply { type = "add" }, UtilityDTO().apply { name = "music" }))
        interests.setOnClickCallback { _, _ -> clicked = true }
        val interest = interests.boundRow(FrameLayout(activity), 0, 1)
        interest.performClick()
        assertFalse(clicked)
        assertEquals(activity.getColor(R.color.text_color), interest.findViewById<TextView>(R.id.rtvItem).currentTextColor)
        val photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // The lambda puts a bitmap in the image view. The bound row must not end up showing that
        // bitmap.
        val image = ShowImageAdapter(activity, arrayListOf<Any>(UtilityDTO())).boundRow(FrameLayout(activity), 0) { it.findViewById<ImageView>(R.id.rIvItem).setImageBitmap(photo) }
        assertNotSame(photo, (image.findViewById<ImageView>(R.id.rIvItem).drawable as? BitmapDrawable)?.bitmap)
    }

    @Test fun anInstagramImageOnTheShorterLastPageOpensItselfInTheViewer() {
        // Eight posts give two pages. The second page's first image opening at index 6 means the
        // first page holds six.
        val posts = (1..8).joinToString(",", "[", "]") { "{\"standard_url\":\"http://example.com/$it.jpg\",\"thumbnail_url\":\"http://example.com/t$it.jpg\"}" }
        api("edit-profile", "token" to "seed-token-ann", "instagram_post" to posts)
        val main = signIn("ann@example.com", "password1")
        clickDrawerItem(main, R.string.my_profile)
        val pager = screen(main, "UserProfile").findViewById<ViewPagerCustomDuration>(R.id.vwPager)
        waitUntil { pager.adapter?.count == 2 }
        pager.currentItem = 1
        val profile = main.supportFragmentManager.findFragmentByTag("UserProfile")!!
        var images: RecyclerView? = null
        // The pager's child fragment for page 1 is found by its position argument. The test waits
        // until that page's first image row is bound.
        waitUntil { images = profile.childFragmentManager.fragments.firstOrNull { it.requireArguments().getInt("position") == 1 }?.view?.findViewById(R.id.rvImages); images?.findViewHolderForAdapterPosition(0) != null }
        images!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(6, ShadowDialog.getLatestDialog().findViewById<ViewPager>(R.id.ls_pager).currentItem)
    }
}
