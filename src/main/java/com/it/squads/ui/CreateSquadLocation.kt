/*
 * Lets the user set the place and description of a squad that is being created or edited, then
 * submits the squad. onCreate reads the "edit_squad" argument, takes the draft squad from the
 * session and registers the result observer before any submit can happen. onViewCreated fills the
 * screen from the session user and the draft squad. The fields latitude, longitude, city, state,
 * country and location are shared and rewritten by GPS, reverse geocoding, Places autocomplete and
 * edit data, so the last writer wins. The button packs them into upValues for updateDataViewModel,
 * and the observer then opens SquadDetails or shows an error dialog.
 */
package com.it.squads.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.gson.Gson
import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.data.updatedata.UpdateDataView
import com.it.squads.data.updatedata.UpdateDataViewModel
import com.it.squads.dto.SquadDTO
import com.it.squads.dto.UserDTO
import com.it.squads.tasks.BaseUrlTask
import com.it.squads.util.AppSession
import com.it.squads.util.BaseInterface
import com.it.squads.util.GPSTracker
import com.it.squads.util.Utilities

import java.io.IOException
import java.util.Locale

import kotlinx.android.synthetic.main.create_squad_location.*

class CreateSquadLocation : BaseFragment(), View.OnClickListener, UpdateDataView {
    // Created in onCreate and used with !! by the observer setup and by the submit button, so
    // neither may run before onCreate.
    override var updateDataViewModel: UpdateDataViewModel? = null
    // Built lazily in getCurrentLocation, and only after the location permission check passes.
    // While it stays null, each call checks the permission again.
    private var gps: GPSTracker? = null
    private var latLng: LatLng? = null
    // A value of 0.0 here or in longitude is treated as "no location yet" by setData and
    // getCurrentLocation.
    private var latitude = 0.0
    // Created in initView; searchLocationByLatLong dereferences it with !!, so reverse geocoding
    // must not run before initView.
    var geocode: Geocoder? = null
    private var longitude = 0.0
    // Cleared and refilled on every submit, so keys from an earlier attempt never leak into the
    // next request.
    override val upValues = HashMap<String, String>()
    // Replaced in onCreate by the session's draft squad; its members and category drive the header
    // images, names and submitted ids.
    private var squad: SquadDTO = SquadDTO()
    // Sent as "squad_location". It is seeded from the session user, overwritten by edit data or an
    // autocomplete pick, and finally re-read from tvLocation's text at submit.
    private var location = ""
    // city, state and country come from the session user, the geocoder or autocomplete address
    // components, whichever wrote last.
    private var city = ""
    private var state = ""
    private var country = ""
    private var about = ""
    // Request code that onActivityResult matches to recognise the Places autocomplete result.
    private var autoCompleteRequest = 1001
    // A non-empty value only switches the button label to UPDATE. Loading the draft's edit data
    // and sending "edit-squads" both require the exact value "yes".
    private var editSquad = ""
    // Set only when editSquad is "yes". It is then sent as "squad_id" and copied into the squad
    // passed to SquadDetails.
    private var squadId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are optional; without "edit_squad" the screen works in create mode.
        bundle = arguments
        if (bundle != null) {
            if (bundle!!.containsKey("edit_squad")) {
                editSquad = bundle!!.getString("edit_squad")!!
            }
        }
        updateDataViewModel = ViewModelProviders.of(this).get(
            UpdateDataViewModel::class.java)
        // Session, utilities and the input manager are kept in base-class fields that the later
        // methods read with !!.
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)
        mgr = activity!!.getSystemService(Context
            .INPUT_METHOD_SERVICE) as InputMethodManager
        mgr!!.showSoftInput(view, 0)
        // Precondition: the session must already hold a draft squad, otherwise this !! throws
        // while the fragment is being created.
        squad = appSession!!.tempSquad!!
        // Registered here rather than in the view callbacks, so the observer exists once per
        // fragment instance and follows the fragment's lifecycle.
        initUpdateData()
    }

    override fun onCreateView(inflater: LayoutInflater, container:
    ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.create_squad_location, container,
            false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Any failure in header or view setup is only printed, so the screen can stay up partly
        // filled.
        try {
            super.onViewCreated(view, savedInstanceState)
            initHeader()
            initView()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Places must be initialised before onClick builds the Autocomplete intent; the guard
        // avoids re-initialising on each attach.
        if (!Places.isInitialized()) {
            Places.initialize(activity!!, getString(R.string.google_api_key))
            Places.createClient(activity!!)
        }
    }

    private fun initHeader() {
        // Returns quietly when the fragment is detached. The cast below assumes the host is
        // MainActivity.
        if (activity == null) {
            return
        }
        val activity = activity as MainActivity?
        activity!!.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        activity.setHeaderVisibility(View.GONE)
    }

    private fun initView() {
        try {
            // All five clickable views share onClick, which tells them apart by comparing view
            // identity.
            view!!.findViewById<View>(R.id.ivBack).setOnClickListener(this)
            view!!.findViewById<View>(R.id.cvButton).setOnClickListener(this)
            view!!.findViewById<View>(R.id.tvLocation).setOnClickListener(this)
            view!!.findViewById<View>(R.id.ivEditFilter).setOnClickListener(this)
            view!!.findViewById<View>(R.id.ivCurrentLocation).setOnClickListener(this)
            etAbout.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(editable: Editable) {
                    // Shows how many of the 500 characters are left
                    if (etAbout.text.toString().isNotEmpty()) {
                        // Remaining characters are 500 minus the current length; for example 120
                        // typed characters shows 380. The counter is hidden while the text is
                        // empty.
                        tvAboutCount.text = (500 - etAbout.text.length).toString()
                        tvAboutCount.visibility = VISIBLE
                    } else
                        tvAboutCount.visibility = INVISIBLE
                }
            })
            //Initiating Location Tracking
            geocode = Geocoder(context, Locale.getDefault())
            // Called with set=false, so it fills latitude and longitude but does not
            // reverse-geocode or touch the label.
            getCurrentLocation()
            // Runs after the GPS read, so the session user's coordinates stored in setData replace
            // any GPS fix taken above.
            setData()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setData() {
        try {
            // Any non-empty editSquad value gives UPDATE; the edit data further down loads only
            // for "yes".
            if (editSquad.isNotEmpty()) {
                tvCreate!!.text = "UPDATE"
            } else {
                tvCreate!!.text = "CREATE"
            }

            // Shows the age range from the session user; for example min 18 and max 30 gives "18 -
            // 30".
            tvAge.text = appSession!!.user!!.minAge.toString() + " - " + appSession!!.user!!.maxAge
            // A stored distance of 501 means "over 500" and shows "500+ mil."; any other value
            // shows as is, e.g. 120 gives "120 mil.".
            tvDistance.text =
                if (appSession!!.user!!.distance == 501) "500+ mil." else appSession!!.user!!.distance
                    .toString() + " mil."
            latitude = appSession!!.user!!.latitude
            longitude = appSession!!.user!!.longitude
            location = appSession!!.user!!.location.toString()
            city = appSession!!.user!!.city.toString()
            state = appSession!!.user!!.state.toString()
            // When the session user has no stored coordinates, this reads GPS again and
            // reverse-geocodes it into the label.
            if (latitude == 0.0 || longitude == 0.0) {
                getCurrentLocation(true)
            }

            tvLocation.text = Utilities.upperCaseFirst(location)


            // The user image base URL; each member image path below is this prefix plus the image
            // name.
            val urlDTO = appSession!!.urls!!
            val mImagePath = urlDTO.userImage

            // A zero-height, full-width layout that the two- and three-member cases apply with
            // zero weight to collapse unused image slots.
            var params: LinearLayout.LayoutParams
            params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams
                    .MATCH_PARENT, 0
            )

            // Requires the draft squad to have at least one category; only the first one is shown
            // and submitted.
            tvCategory!!.text = Utilities.upperCaseFirst(squad.category[0].categoryName)
            Glide.with(activity!!)
                .load(
                    appSession!!.urls!!.category + squad.category[0].image
                )
                .override(ivCategory.width, ivCategory.height)
                .error(R.mipmap.ic_launcher_round)
                .placeholder(R.mipmap.ic_launcher_round)
                .into(ivCategory)

            // Collects the first image of each member who has one, for the full-screen pager used
            // when a squad is larger than four.
            val imageList = ArrayList<String>()
            for (member in squad.userList) {
                if (member.imageList.isNotEmpty())
                    imageList.add(member.imageList[0].image)
            }

            val nameList = ArrayList<String>()
            for (member in squad.userList) {
                nameList.add(member.firstName + " " + member.lastName)
            }
            var memberNames = ""
            // The member count picks the layout: two, three or four members fill matching slots,
            // and larger squads show four members plus a "more" badge.
            when (squad.userList.size) {
                2 -> {
                    setSingleImage(rivUserTwo, (mImagePath + squad.userList[0]
                        .imageList[0].image))
                    setSingleImage(rivUserThree, (mImagePath + squad
                        .userList[1].imageList[0].image))
                    setSingleImage(ivImage1, (mImagePath + squad.userList[0]
                        .imageList[0].image))
                    setSingleImage(ivImage3, (mImagePath + squad.userList[1]
                        .imageList[0].image))

                    // With two members, the second strip slot and the "more" area are collapsed so
                    // the two images share the row.
                    params.weight = 0.0f
                    ivImage2.layoutParams = params

                    ivRLMore.layoutParams = params

                    // Gives rivUserTwo a fixed 60dp square with no start margin, because it takes
                    // the first position when rivUserOne stays hidden.
                    val paramsForConstraint: ConstraintLayout.LayoutParams
                    paramsForConstraint = ConstraintLayout.LayoutParams(
                        activity!!.resources.getDimensionPixelOffset(R.dimen.dp60)
                        ,
                        activity!!.resources.getDimensionPixelOffset(R.dimen.dp60)
                    )
                    paramsForConstraint.marginStart =
                        activity!!.resources.getDimensionPixelOffset(R.dimen
                            .dp0)

                    rivUserTwo.visibility = VISIBLE
                    rivUserThree.visibility = VISIBLE

                    rivUserTwo.layoutParams = paramsForConstraint

                    // Produces names such as "Ann, Bob"; trim removes trailing spaces only from
                    // the second name.
                    memberNames = (Utilities.upperCaseFirst(
                        squad
                            .userList[0].firstName
                    )
                            + ", " + Utilities.upperCaseFirst
                        (squad.userList[1].firstName).trim())

                    // Each visible avatar and strip image opens the profile of the member at the
                    // same index.
                    rivUserTwo.setOnClickListener {
                        gotoProfile(squad.userList[0])
                    }

                    rivUserThree.setOnClickListener {
                        gotoProfile(squad.userList[1])
                    }

                    ivImage1.setOnClickListener {
                        gotoProfile(squad.userList[0])
                    }

                    ivImage3.setOnClickListener {
                        gotoProfile(squad.userList[1])
                    }
                }
                3 -> {
                    setSingleImage(rivUserOne, (mImagePath + squad.userList[0]
                        .imageList[0].image))
                    setSingleImage(rivUserThree, (mImagePath + squad
                        .userList[1].imageList[0].image))
                    setSingleImage(rivUserFour, (mImagePath + squad.userList[2]
                        .imageList[0].image))
                    setSingleImage(ivImage1, (mImagePath + squad.userList[0]
                        .imageList[0].image))
                    setSingleImage(ivImage3, (mImagePath + squad.userList[1]
                        .imageList[0].image))
                    setSingleImage(ivImage4, (mImagePath + squad.userList[2]
                        .imageList[0].image))

                    // With three members only the second strip slot is collapsed; slots 1, 3 and 4
                    // hold the members in order.
                    params.weight = 0.0f
                    ivImage2.layoutParams = params

                    rivUserOne.visibility = VISIBLE
                    rivUserThree.visibility = VISIBLE
                    rivUserFour.visibility = VISIBLE
                    memberNames = (Utilities.upperCaseFirst(
                        squad
                            .userList[0].firstName
                    )
                            + ", " + Utilities.upperCaseFirst
                        (squad.userList[1].firstName).trim() + ", " + Utilities.upperCaseFirst
                        (squad.userList[2].firstName).trim())

                    rivUserOne.setOnClickListener {
                        gotoProfile(squad.userList[0])
                    }

                    rivUserThree.setOnClickListener {
                        gotoProfile(squad.userList[1])
                    }

                    rivUserFour.setOnClickListener {
                        gotoProfile(squad.userList[2])
                    }

                    ivImage1.setOnClickListener {
                        gotoProfile(squad.userList[0])
                    }

                    ivImage3.setOnClickListener {
                        gotoProfile(squad.userList[1])
                    }

                    ivImage4.setOnClickListener {
                        gotoProfile(squad.userList[2])
                    }
                }
                // Exactly four members use every avatar and strip slot, and no "more" badge is
                // shown.
                4 -> {
                    setSingleImage(rivUserOne, (mImagePath + squad.userList[0]
                        .imageList[0].image))
                    setSingleImage(rivUserTwo, (mImagePath + squad.userList[1]
                        .imageList[0].image))
                    setSingleImage(rivUserThree, (mImagePath + squad
                        .userList[2].imageList[0].image))
                    setSingleImage(rivUserFour, (mImagePath + squad.userList[3]
                        .imageList[0].image))
                    setSingleImage(ivImage1, (mImagePath + squad.userList[0]
                        .imageList[0].image))
                    setSingleImage(ivImage2, (mImagePath + squad.userList[1]
                        .imageList[0].image))
                    setSingleImage(ivImage3, (mImagePath + squad.userList[2]
                        .imageList[0].image))
                    setSingleImage(ivImage4, (mImagePath + squad.userList[3]
                        .imageList[0].image))

                    rivUserOne.visibility = VISIBLE
                    rivUserTwo.visibility = VISIBLE
                    rivUserThree.visibility = VISIBLE
                    rivUserFour.visibility = VISIBLE

                    memberNames = (Utilities.upperCaseFirst(
                        squad
                            .userList[0].firstName
                    )
                            + ", " + Utilities.upperCaseFirst
                        (squad.userList[1].firstName).trim() + ", " + Utilities.upperCaseFirst
                        (squad.userList[2].firstName).trim() + ", " + Utilities.upperCaseFirst
                        (squad.userList[3].firstName).trim())

                    rivUserOne.setOnClickListener {
                        gotoProfile(squad.userList[0])
                    }

                    rivUserTwo.setOnClickListener {
                        gotoProfile(squad.userList[1])
                    }

                    rivUserThree.setOnClickListener {
                        gotoProfile(squad.userList[2])
                    }

                    rivUserFour.setOnClickListener {
                        gotoProfile(squad.userList[3])
                    }

                    ivImage1.setOnClickListener {
                        gotoProfile(squad.userList[0])
                    }

                    ivImage2.setOnClickListener {
                        gotoProfile(squad.userList[1])
                    }

                    ivImage3.setOnClickListener {
                        gotoProfile(squad.userList[2])
                    }

                    ivImage4.setOnClickListener {
                        gotoProfile(squad.userList[3])
                    }
                }
                else -> {
                    setSingleImage(rivUserOne, (mImagePath + squad.userList[0]
                        .imageList[0].image))
                    setSingleImage(rivUserTwo, (mImagePath + squad.userList[1]
                        .imageList[0].image))
                    setSingleImage(rivUserThree, (mImagePath + squad
                        .userList[2].imageList[0].image))
                    setSingleImage(rivUserFour, (mImagePath + squad.userList[3]
                        .imageList[0].image))
                    setSingleImage(ivImage1, (mImagePath + squad.userList[0]
                        .imageList[0].image))
                    setSingleImage(ivImage2, (mImagePath + squad.userList[1]
                        .imageList[0].image))
                    setSingleImage(ivImage3, (mImagePath + squad.userList[2]
                        .imageList[0].image))
                    setSingleImage(ivImage4, (mImagePath + squad.userList[3]
                        .imageList[0].image))

                    rivUserOne.visibility = VISIBLE
                    rivUserTwo.visibility = VISIBLE
                    rivUserThree.visibility = VISIBLE
                    rivUserFour.visibility = VISIBLE
                    rtvMoreUser.visibility = VISIBLE

                    // The badge counts the members beyond the four shown; for example 7 members
                    // gives "+ 3" over "More".
                    rtvMoreUser.text = "+ " + (squad.userList.size - 4) + "\nMore"

                    // For 7 members this yields names like "Ann, Bob, Cy, Di, (+ 3 More)".
                    memberNames = (Utilities.upperCaseFirst(
                        squad
                            .userList[0].firstName
                    )
                            + ", " + Utilities.upperCaseFirst
                        (squad.userList[1].firstName).trim() + ", " + Utilities.upperCaseFirst
                        (squad.userList[2].firstName).trim() + ", " + Utilities.upperCaseFirst
                        (squad.userList[3].firstName).trim() + ", "
                            + "(+ " + (squad.userList.size - 4) + " " + "More"
                            + ")")

                    // In this case clicks open the image pager instead of a profile. The badge
                    // starts at position 3 and the avatars start at 0 to 2; the strip images get
                    // no listeners here.
                    rtvMoreUser.setOnClickListener {
                        callFullImageView(imageList, nameList, 3)
                    }

                    rivUserOne.setOnClickListener {
                        callFullImageView(imageList, nameList, 0)
                    }

                    rivUserTwo.setOnClickListener {
                        callFullImageView(imageList, nameList, 1)
                    }

                    rivUserThree.setOnClickListener {
                        callFullImageView(imageList, nameList, 2)
                    }
                }
            }

            tvName.text = memberNames

            // In edit mode, the draft's id, place, description and coordinates override the
            // session user values loaded above. City and state keep whatever was loaded earlier.
            if (editSquad == "yes") {
                squadId = appSession!!.tempSquad!!.id
                location = appSession!!.tempSquad!!.squadsLocation
                tvLocation.text = Utilities.upperCaseFirst(location)

                etAbout.setText(appSession!!.tempSquad!!.description)
                // The stored pair is read longitude first: index 1 is latitude and index 0 is
                // longitude. A value that is not a Double throws, and the outer catch absorbs it.
                latitude = appSession!!.tempSquad!!.squadsLatLong[1] as Double
                longitude = appSession!!.tempSquad!!.squadsLatLong[0] as Double
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun gotoProfile(user: UserDTO) {
        // The member is handed over as JSON under "json_data", with "type" set to "other".
        bundle = Bundle()
        fragment = UserProfile()
        bundle!!.putString("json_data", Gson().toJson(user))
        bundle!!.putString("type", "other")

        fragment!!.arguments = bundle
        // Registers this fragment as target with code 9090. onActivityResult here refreshes the
        // header and filter texts for any request code.
        fragment!!.setTargetFragment(this, 9090)
        addFragmentWithoutRemove(R.id.container, fragment!!, "UserProfile")
    }

    // position indexes into imageList and picks the first page shown; the dialog also gets the
    // base URL and a default drawable.
    private fun callFullImageView(imageList: ArrayList<String>,
                                  nameList: ArrayList<String>,
                                  position: Int = 0) {
        try {
            ImageFullViewPagerDialog(
                activity!!,
                imageList,
                position,
                R.drawable.img_profile_default,
                appSession!!.urls!!.userImage, nameList
            ).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setSingleImage(view: ImageView,
                               path: String) {
        try {
            // The view's measured size is used as the target size. The default profile image shows
            // while loading and on error.
            Glide.with(activity!!)
                .load(
                    path
                )
                .override(
                    view.measuredWidth,
                    view.measuredHeight
                )
                .error(R.drawable.img_profile_default)
                .placeholder(R.drawable.img_profile_default)
                .into(view)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View) {
        // Each branch looks the view up again and compares by reference, so the order of the
        // branches does not matter.
        if (v === view!!.findViewById<View>(R.id.ivBack)) {
            activity!!.onBackPressed()

        } else if (v === view!!.findViewById<View>(R.id.ivCurrentLocation)) {
            // set=true reverse-geocodes the GPS fix into the label and the city, state and country
            // fields.
            getCurrentLocation(true)

        } else if (v === view!!.findViewById<View>(R.id.ivEditFilter)) {
            // The Filter fragment gets this fragment as target with code 9090. On return,
            // onActivityResult shows the updated age and distance.
            fragment = Filter()
            fragment!!.setTargetFragment(this, 9090)
            addFragmentWithoutRemove(R.id.container, fragment!!, "Filter")

        } else if (v === view!!.findViewById<View>(R.id.tvLocation)) {
            // ADDRESS_COMPONENTS and LAT_LNG must stay requested, because onActivityResult reads
            // both with !! to fill the city, state, country and coordinates.
            val fields =
                listOf(
                    Place.Field.ID, Place.Field.NAME, Place.Field
                        .ADDRESS, Place.Field.LAT_LNG, Place.Field.ADDRESS_COMPONENTS
                )
            val intent = Autocomplete.IntentBuilder(
                AutocompleteActivityMode.FULLSCREEN, fields
            )
                .build(activity!!)
            startActivityForResult(intent, autoCompleteRequest)

        } else if (v === view!!.findViewById<View>(R.id.cvButton)) {
            // The label text is what gets submitted, so a label set by reverse geocoding also
            // counts as the location.
            location = tvLocation.text.toString()
            about = etAbout.text.toString()
            if (isValid()) {
                // Builds a comma-separated id list; for example ids a1, b2 and c3 give "a1,b2,c3".
                // Spaces are stripped before sending.
                var userIds = ""
                for (user in squad.userList) {
                    if (userIds.isEmpty())
                        userIds = user.id
                    else
                        userIds = "$userIds,${user.id}"
                }
                upValues.clear()
                upValues["token"] = appSession!!.user!!.token
                upValues["squads_users"] = userIds.replace(" ", "")
                upValues["squad_location"] = location
                upValues["city"] = city
                upValues["state"] = state
                upValues["squad_location_lat"] = latitude.toString()
                upValues["squad_location_long"] = longitude.toString()
                upValues["max_age"] = appSession!!.user!!.maxAge.toString()
                upValues["min_age"] = appSession!!.user!!.minAge.toString()
                // A stored 500 is sent as "501", the same value the display shows as "500+ mil.";
                // other distances are sent unchanged.
                upValues["distance"] =
                    if (appSession!!.user!!.distance == 500) "501" else appSession
                        ?.user!!.distance.toString()
                upValues["description"] = about.trim()
                upValues["category_id"] = squad.category[0].id
                upValues["category_name"] = squad.category[0].categoryName

                // Only the exact value "yes" adds "squad_id" and uses the "edit-squads" request;
                // everything else creates a new squad.
                if (editSquad == "yes") {
                    upValues["squad_id"] = squadId
                    // The progress dialog is shown before the request; the observer dismisses it
                    // when any result arrives.
                    checkPreUpdateData("edit-squads")
                    updateDataViewModel!!.updateData(
                        upValues, appSession!!, utilities!!, "edit-squads"
                    )
                } else {
                    checkPreUpdateData("add-squads")
                    updateDataViewModel!!.updateData(
                        upValues, appSession!!, utilities!!, "add-squads"
                    )
                }
            } else
                view!!.findViewById<View>(R.id.cvButton)
                    .setOnClickListener(this)

        }
    }

    override fun initUpdateData() {
        try {
            // Every result first dismisses the progress dialog. Success then opens SquadDetails,
            // and failure shows a dialog chosen by errorType.
            updateDataViewModel!!.successData.observe(this,
                Observer { result ->
                    onPostUpdateData(result.requestType)
                    if (result.isSuccess) {
                        if (result.requestType == "edit-squads") {
                            // The local draft is updated with the submitted place and description
                            // so that SquadDetails receives the saved values.
                            squad.squadsLocation = location
                            squad.description = about.trim()
                            squad.userList[0].lastName = ""
                            bundle = Bundle()
                            squad.id = squadId
                            fragment = SquadDetails()
                            bundle!!.putString("json_data", Gson().toJson(squad))
                            bundle!!.putString("type", "squad_location")
                            fragment!!.arguments = bundle
                            // The three squad-creation screens are cleared by tag before
                            // SquadDetails is added.
                            clearBackStack("CreateSquadLocation")
                            clearBackStack("CreateSquadCategoryList")
                            clearBackStack("CreateSquadAddUser")
                            // The session draft is reset to an empty squad, so the next creation
                            // starts fresh.
                            appSession!!.tempSquad = SquadDTO()
                            addFragmentWithoutRemove(
                                R.id.container, fragment!!, "SquadDetails"
                            )
                        } else {
                            squad.squadsLocation = location
                            squad.description = about.trim()
                            squad.userList[0].lastName = ""
                            bundle = Bundle()
                            // For a new squad the id comes from the response data, which must be a
                            // SquadDTO or this cast throws.
                            squad.id = (result.result.data as SquadDTO)
                                    .id
                            fragment = SquadDetails()
                            bundle!!.putString("json_data", Gson().toJson(squad))
                            bundle!!.putString("type", "squad_location")
                            fragment!!.arguments = bundle
                            clearBackStack("CreateSquadLocation")
                            clearBackStack("CreateSquadCategoryList")
                            clearBackStack("CreateSquadAddUser")
                            appSession!!.tempSquad = SquadDTO()
                            addFragmentWithoutRemove(
                                R.id.container, fragment!!, "SquadDetails"
                            )
                        }
                    } else
                        when (result.errorType) {
                            -1 -> dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops),
                                result.result.message
                            )
                            // A missing base URL starts BaseUrlTask to fetch it again and still
                            // reports a generic server error. Codes not listed in this when show
                            // no dialog.
                            BaseInterface.BASE_URL_MISSING -> {
                                BaseUrlTask(activity!!).getData()
                                dialogOK(
                                    activity!!,
                                    resources.getString(R.string.whoops), resources
                                    .getString(R.string.server_error)
                                )
                            }
                            BaseInterface.NETWORK_ERROR -> dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.network_error)
                            )
                            BaseInterface.USER_INFO_MISSING -> dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops), resources
                                    .getString
                                    (R.string.user_info_missing)
                            )
                            BaseInterface.SERVER_ERROR -> dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops), resources
                                    .getString
                                    (R.string.server_error)
                            )
                            400 -> dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops), result.result.message
                            )
                        }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Shows the progress dialog that onPostUpdateData dismisses.
    override fun checkPreUpdateData(requestType: String) {
        dialogProgress(activity!!).show()
        dialogProgress(activity!!).show()
    }

    override fun onPostUpdateData(requestType: String) {
        dialogProgress(activity!!).dismiss()
    }

    // set=true also reverse-geocodes a usable GPS fix into the label; the fallback paths below
    // never update the label.
    private fun getCurrentLocation(set: Boolean = false) {
        if (gps == null) {
            val permission = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            val reqCode = arrayOf(
                BaseInterface.LOCATION_PERMISSION, BaseInterface.LOCATION_PERMISSION
            )
            // The permission is checked only while gps is null. If it is not granted, the method
            // returns and leaves the coordinates unchanged.
            if (checkPermission(permission, reqCode)) {
                gps = GPSTracker(activity!!)
            } else {
                return
            }
        }
        if (gps!!.canGetLocation()) {
            latitude = gps!!.latitude
            longitude = gps!!.longitude
            // A fix counts only when both values are non-zero; a 0.0 in either one falls through
            // to the session user's coordinates.
            if (latitude != 0.0 && longitude != 0.0) {
                if (set) {
                    searchLocationByLatLong()
                }
                return
            }
            latitude = appSession!!.user!!.latitude
            longitude = appSession!!.user!!.longitude
            // getLastLocation's result replaces the coordinates only when both of its values are
            // non-zero; otherwise the previous values stay.
            val address = getLastLocation(latitude, longitude)
            if (address.latitude != 0.0 && address
                    .longitude != 0.0) {
                latitude = address.latitude
                longitude = address.longitude
            }
        } else {
            val address = getLastLocation(latitude, longitude)
            if (address.latitude != 0.0 && address
                    .longitude != 0.0) {
                latitude = address.latitude
                longitude = address.longitude
            }
        }
    }

    private fun searchLocationByLatLong() {
        try {
            try {
                // Requests at most one address for the current coordinates. A null or empty list
                // leaves every field as it was.
                val address = geocode!!.getFromLocation(latitude,
                    longitude, 1)
                if (address != null) {
                    if (address.isNotEmpty()) {
                        tvLocation.text = address[0].getAddressLine(0)
                        city = address[0].locality
                        state = address[0].adminArea
                        latitude = address[0].latitude
                        longitude = address[0].longitude
                        country = address[0].countryName
                        // The full address line set just above is replaced by "city, state,
                        // country", e.g. "Austin, Texas, United States". The location field itself
                        // is updated from this label at submit.
                        tvLocation.text = "$city, $state, $country"
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // When this fragment was opened with a target request code, the target is told RESULT_OK with
    // an empty Intent as this fragment is destroyed.
    override fun onDestroy() {
        super.onDestroy()
        try {
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(
                    targetRequestCode,
                    Activity.RESULT_OK, Intent()
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data:
    Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs for every request code, so returning from Filter or a profile restores the header
        // and shows the latest age and distance values.
        initHeader()
        tvAge.text = appSession!!.user!!.minAge
            .toString() + " - " + appSession!!.user!!.maxAge
        tvDistance.text =
            if (appSession!!.user!!.distance == 501) "500+ mil." else appSession!!.user!!.distance
                .toString() + " mil."
        if (requestCode == autoCompleteRequest) {
            when (resultCode) {
                // An autocomplete pick rebuilds city, state, country and coordinates from the
                // chosen place.
                AutocompleteActivity.RESULT_OK -> {
                    val place = Autocomplete.getPlaceFromIntent(data!!)
                    val addressComponents = place.addressComponents!!
                    val components = addressComponents
                        .asList()
                    // Components are matched by type. A missing type keeps the earlier value, and
                    // if several match, the last one wins.
                    for (component in components) {
                        if (component.types.contains("locality")) {
                            city = component.name
                        }

                        if (component.types.contains
                                ("administrative_area_level_1")
                        ) {
                            state = component.name
                        }

                        if (component.types.contains("country")) {
                            country = component.name
                        }
                    }

                    latitude =
                        place.latLng!!.latitude
                    longitude =
                        place.latLng!!.longitude
                    // The label is rebuilt from the parsed parts, not from the place's own name or
                    // address.
                    location = "$city, $state, $country"
                    tvLocation.text = Utilities.upperCaseFirst(location)

                }
                // Errors and cancellations leave every location field as it was.
                AutocompleteActivity.RESULT_ERROR -> {
                    val status =
                        Autocomplete.getStatusFromIntent(data!!)
                }
                Activity.RESULT_CANCELED -> {
                }
            }
        }
    }

    // Only the location is checked, and it fails only when empty. The dialog then lists the
    // "location" string as the missing field.
    private fun isValid(): Boolean {
        val failed = ArrayList<String>()
        var valid = true
        if (TextUtils.isEmpty(location)) {
            failed.add(resources.getString((R.string.location)))
            valid = false
        }
        if (!valid)
            dialogValidation(
                activity!!,
                resources.getString(R.string.validation_title),
                resources.getString
                    (R.string.validation_sub_title),
                failed
            )
        return valid
    }
}
