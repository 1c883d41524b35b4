package com.it.squads.ui

import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.it.squads.BaseFragment
import com.it.squads.R
import com.it.squads.data.updatedata.UpdateDataView
import com.it.squads.data.updatedata.UpdateDataViewModel
import com.it.squads.dialog.DialogConfirm
import com.it.squads.dto.UserDTO
import java.util.Calendar
import java.util.Locale

class EditProfile : BaseFragment(), View.OnClickListener, UpdateDataView {
    private var updateDataViewModel: UpdateDataViewModel? = null
    private var tempImage: String = ""
    private var firstName = ""
    private var lastName = ""
    private var email = ""
    private var gender = ""
    private var age = ""
    private var work = ""
    private var education = ""
    private var wentToSchool = ""
    private var about = ""
    private var relationShipStatus = ""
    private var doYouSmoke = ""
    private var doYouDrink = ""
    private var location = ""
    private var city = ""
    private var state = ""
    private var latitude = 0.0
    private var longitude = 0.0
    private var zodiacSigns = ""
    private var doYouSmokeWeed = ""
    private var showAge = ""
    private val upValues = HashMap<String, String>()
    private var AUTOCOMPLETE_REQUEST_CODE: Int = 1001


    /**
     * Handles the server reply to a profile update. The reply is parsed as a UserDTO, and the
     * session user is replaced whenever the status is true.
     */
    override fun onDataUpdated(response: String, requestType: String) {
        getUtilities()!!.removeProgressDialog()
        try {
            val userDTO: UserDTO = Gson().fromJson(
                response,
                UserDTO::class.java
            )
            if (userDTO.status) {

                // The user is both saved and set on the session, so later reads of either one see
                // the new profile.
                getAppSession()!!.saveUser(userDTO.user)
                getAppSession()!!.user = userDTO.user
                setUserData()

                if (requestType == "edit-profile") {
                    getUtilities()!!.showToast(userDTO.message)

                } else if (requestType == "instagram") {
                    // The profile_filled value is copied onto the session user again before it is
                    // checked.
                    getAppSession()!!.user.profile_filled = userDTO.user.profile_filled
                    // A value of 1 opens onboarding inside this container; any other value opens
                    // UserAddActivity to collect the missing data.
                    if (getAppSession()!!.user.profile_filled.toInt() == 1) {
                        val onboardFragment =
                            OnBoardFragment()
                        setFragment(onboardFragment)
                        val fragment = getFragment()
                        if (fragment != null) {
                            fragment.setTargetFragment(this, REQUEST_ONBOARD)
                            val fragment2 = getFragment()
                            if (fragment2 != null)
                                BaseFragment.replaceFragmentWithoutRemove(
                                    this,
                                    R.id.container,
                                    fragment2,
                                    "onboard"
                                )
                        }

                    } else {
                        val intent = Intent(activity, UserAddActivity::class.java)
                        // showPermission is set to false, so UserAddActivity is told not to show
                        // its permission step.
                        intent.putExtra("showPermission", false)
                        startActivityForResult(
                            intent,
                            REQUEST_PROFILE_DATA
                        )

                    }
                }
            } else {
                getUtilities()!!.showToast(userDTO.message)
            }
        } catch (je: JsonSyntaxException) {
            dataUpdateFailed(requestType)
            getUtilities()!!.showToast()
        } catch (je: Exception) {

        }
    }

    /**
     * On failure, only the progress dialog is closed; no message is shown here.
     */
    override fun dataUpdateFailed(requestType: String) {
        getUtilities()!!.removeProgressDialog()
    }

    fun getUpdateDataViewModel(): UpdateDataViewModel? = updateDataViewModel

    fun getUpValues(): HashMap<String, String> = upValues

    override fun onClick(v: View) {
        try {
            when {
                // Each branch compares by identity against a fresh lookup in the current view, so
                // only views from this fragment's own layout match.
                v === requireView().findViewById<TextView>(R.id.tvSelectAge) -> showBottomSheetDialog(
                    activity!!,
                    "age"
                )
                v === requireView().findViewById<TextView>(R.id.tvSelectSign) -> showBottomSheetDialog(
                    activity!!,
                    "sign"
                )
                v === requireView().findViewById<TextView>(R.id.tvSelectEducation) -> showBottomSheetDialog(
                    activity!!,
                    "education"
                )
                // The relationship, smoking, weed and drinking radio buttons are kept mutually
                // exclusive by hand: the clicked one is checked, its three siblings are cleared,
                // and the matching text is stored for the next save.
                v === requireView().findViewById<RadioButton>(R.id.radioSingle) -> {
                    requireView().findViewById<RadioButton>(R.id.radioSingle).isChecked = true
                    requireView().findViewById<RadioButton>(R.id.radioItsComplicated).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioInRelationship).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioPreferNot).isChecked = false
                    // These strings go to the server unchanged as "relationship_status", so their
                    // exact spelling and case matter.
                    relationShipStatus = "single"
                }
                v === requireView().findViewById<RadioButton>(R.id.radioInRelationship) -> {
                    requireView().findViewById<RadioButton>(R.id.radioSingle).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioItsComplicated).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioInRelationship).isChecked = true
                    requireView().findViewById<RadioButton>(R.id.radioPreferNot).isChecked = false
                    relationShipStatus = "in a relationship"
                }
                v === requireView().findViewById<RadioButton>(R.id.radioItsComplicated) -> {
                    requireView().findViewById<RadioButton>(R.id.radioSingle).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioItsComplicated).isChecked = true
                    requireView().findViewById<RadioButton>(R.id.radioInRelationship).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioPreferNot).isChecked = false
                    relationShipStatus = "it's complicated"
                }
                v === requireView().findViewById<RadioButton>(R.id.radioPreferNot) -> {
                    requireView().findViewById<RadioButton>(R.id.radioSingle).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioInRelationship).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioItsComplicated).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioPreferNot).isChecked = true
                    relationShipStatus = "Prefer not to say"

                }
                v === requireView().findViewById<RadioButton>(R.id.radioSmokeNo) -> {
                    requireView().findViewById<RadioButton>(R.id.radioSmokeNo).isChecked = true
                    requireView().findViewById<RadioButton>(R.id.radioSmokeYes).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioSmokeSocially).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioSmokePreferNot).isChecked = false
                    // Stored under "is_smoke" when saving; the four possible values are "no",
                    // "yes", "socially" and "Prefer not to say".
                    doYouSmoke = "no"
                }
                v === requireView().findViewById<RadioButton>(R.id.radioSmokeYes) -> {
                    requireView().findViewById<RadioButton>(R.id.radioSmokeNo).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioSmokeYes).isChecked = true
                    requireView().findViewById<RadioButton>(R.id.radioSmokeSocially).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioSmokePreferNot).isChecked = false
                    doYouSmoke = "yes"
                }
                v === requireView().findViewById<RadioButton>(R.id.radioSmokeSocially) -> {
                    requireView().findViewById<RadioButton>(R.id.radioSmokeNo).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioSmokeYes).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioSmokeSocially).isChecked = true
                    requireView().findViewById<RadioButton>(R.id.radioSmokePreferNot).isChecked = false
                    doYouSmoke = "socially"
                }
                v === requireView().findViewById<RadioButton>(R.id.radioSmokePreferNot) -> {
                    requireView().findViewById<RadioButton>(R.id.radioSmokeNo).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioSmokeYes).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioSmokeSocially).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioSmokePreferNot).isChecked = true
                    doYouSmoke = "Prefer not to say"
                }
                v === requireView().findViewById<RadioButton>(R.id.radioSmokeWeedNo) -> {
                    requireView().findViewById<RadioButton>(R.id.radioSmokeWeedNo).isChecked = true
                    requireView().findViewById<RadioButton>(R.id.radioSmokeWeedYes).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioSmokeWeedSocially).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioSmokeWeedPreferNot).isChecked =
                        false
                    // doYouSmokeWeed is set here, but the save branch never puts it into upValues.
                    doYouSmokeWeed = "no"
                }
                v === requireView().findViewById<RadioButton>(R.id.radioSmokeWeedYes) -> {
                    requireView().findViewById<RadioButton>(R.id.radioSmokeWeedNo).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioSmokeWeedYes).isChecked = true
                    requireView().findViewById<RadioButton>(R.id.radioSmokeWeedSocially).isChecked =
                        false
                    requireView().findViewById<RadioButton>(R.id.radioSmokeWeedPreferNot).isChecked =
                        false
                    doYouSmokeWeed = "yes"
                }
                v === requireView().findViewById<RadioButton>(R.id.radioSmokeWeedSocially) -> {
                    requireView().findViewById<RadioButton>(R.id.radioSmokeWeedNo).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioSmokeWeedYes).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioSmokeWeedSocially).isChecked =
                        true
                    requireView().findViewById<RadioButton>(R.id.radioSmokeWeedPreferNot).isChecked =
                        false
                    doYouSmokeWeed = "socially"
                }
                v === requireView().findViewById<RadioButton>(R.id.radioSmokeWeedPreferNot) -> {
                    requireView().findViewById<RadioButton>(R.id.radioSmokeWeedNo).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioSmokeWeedYes).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioSmokeWeedSocially).isChecked =
                        false
                    requireView().findViewById<RadioButton>(R.id.radioSmokeWeedPreferNot).isChecked =
                        true
                    doYouSmokeWeed = "Prefer not to say"
                }
                v === requireView().findViewById<RadioButton>(R.id.radioDrinkNo) -> {
                    requireView().findViewById<RadioButton>(R.id.radioDrinkNo).isChecked = true
                    requireView().findViewById<RadioButton>(R.id.radioDrinkYes).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioDrinkSocially).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioDrinkPreferNot).isChecked = false
                    // Stored under "is_drink" when saving; it uses the same four values as the
                    // smoking group.
                    doYouDrink = "no"
                }
                v === requireView().findViewById<RadioButton>(R.id.radioDrinkYes) -> {
                    requireView().findViewById<RadioButton>(R.id.radioDrinkNo).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioDrinkYes).isChecked = true
                    requireView().findViewById<RadioButton>(R.id.radioDrinkSocially).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioDrinkPreferNot).isChecked = false
                    doYouDrink = "yes"
                }
                v === requireView().findViewById<RadioButton>(R.id.radioDrinkSocially) -> {
                    requireView().findViewById<RadioButton>(R.id.radioDrinkNo).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioDrinkYes).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioDrinkSocially).isChecked = true
                    requireView().findViewById<RadioButton>(R.id.radioDrinkPreferNot).isChecked = false
                    doYouDrink = "socially"
                }
                v === requireView().findViewById<RadioButton>(R.id.radioDrinkPreferNot) -> {
                    requireView().findViewById<RadioButton>(R.id.radioDrinkNo).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioDrinkYes).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioDrinkSocially).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioDrinkPreferNot).isChecked = true
                    doYouDrink = "Prefer not to say"
                }
                v === requireView().findViewById<TextView>(R.id.tvFilter) -> {
                    setFragment(Filter())
                    // Request code 9090 marks results that come back from the Filter fragment.
                    getFragment()!!.setTargetFragment(this, 9090)
                    addFragmentWithoutRemove(
                        R.id.container,
                        getFragment()!!,
                        "Filter"
                    )
                }
                v === requireView().findViewById<TextView>(R.id.tvConnectSocial) -> {
                    // With a stored Instagram token, the user must confirm in a dialog before
                    // anything runs; without one, the login screen opens at once.
                    if (getAppSession()!!.user!!.instagramToken.isNotEmpty()) {
                        DialogConfirm(
                            activity!!,
                            resources.getString(R.string.instagram_disconnect_confirm),
                            object : DialogConfirm.OnDialogConfirmListener {
                                override fun onDialogConfirm() {
                                    getUtilities()!!.showProgressDialog()
                                    // The token is checked again because it may have changed while
                                    // the dialog was open.
                                    if (getAppSession()!!.user.instagramToken.isNotEmpty()) {
                                        InstagramManager(this@EditProfile).getUserProfile(
                                            getAppSession()!!.user.instagramToken,
                                            true
                                        )
                                    } else {
                                        initInstagram()
                                    }
                                }

                                override fun onDialogCancel() {
                                }
                            }
                        ).show()
                    } else {
                        initInstagram()
                    }
                }
                v === requireView().findViewById<ImageView>(R.id.ivCurrentLocation) -> getCurrentLocation(
                    true
                )
                v === requireView().findViewById<TextView>(R.id.etLocation) -> {
                    val fields = listOf(
                        Place.Field.ID,
                        Place.Field.NAME,
                        Place.Field.ADDRESS,
                        Place.Field.LAT_LNG,
                        Place.Field.ADDRESS_COMPONENTS
                    )

                    // Start the autocomplete intent.
                    val intent = Autocomplete.IntentBuilder(
                        AutocompleteActivityMode.FULLSCREEN, fields
                    ).build(activity!!)

                    // Taking focus away from the about field stops the keyboard from reopening on
                    // it after the place picker closes.
                    requireView().findViewById<EditText>(R.id.etAbout).isFocusable = false
                    requireView().findViewById<TextView>(R.id.etLocation).isFocusable = true
                    // The picked place comes back under request code 1001 and is read by the
                    // result handler.
                    startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE)

                }
                v === requireView().findViewById<TextView>(R.id.cvButton) -> {
                    // Every field is read from the screen again on each save, so values typed
                    // since the last save are used.
                    tempImage = getImageJsonString()
                    firstName = requireView().findViewById<EditText>(R.id.etFirstName).text.toString()
                    lastName = requireView().findViewById<EditText>(R.id.etLastName).text.toString()
                    email = requireView().findViewById<TextView>(R.id.etEmail).text.toString()
                    // The age label carries a unit suffix: "25 Years" becomes "25 ", and "1 Year"
                    // becomes "1 ". "Years" must be removed before "Year", or "s" would be left
                    // behind.
                    age = requireView().findViewById<TextView>(R.id.tvSelectAge).text.toString()
                        .replace("Years", "").replace("Year", "")
                    work = requireView().findViewById<EditText>(R.id.etWork).text.toString()
                    education = requireView().findViewById<TextView>(R.id.tvSelectEducation).text.toString()
                    wentToSchool = requireView().findViewById<EditText>(R.id.etWentSchool).text.toString()
                    about = requireView().findViewById<EditText>(R.id.etAbout).text.toString()
                    location = requireView().findViewById<TextView>(R.id.etLocation).text.toString()
                    zodiacSigns = requireView().findViewById<TextView>(R.id.tvSelectSign).text.toString()
                    // An empty gender means no button is checked, and isValid rejects it.
                    gender = when (requireView().findViewById<RadioGroup>(R.id.rgGender).checkedRadioButtonId) {
                        R.id.radioButtonMale -> "male"
                        R.id.radioButtonFemale -> "female"
                        R.id.radioButtonOther -> "other"
                        else -> ""
                    }
                    // Nothing is sent unless every check in isValid passes; each failed check
                    // shows its own toast.
                    if (isValid()) {
                        showAge = if (requireView().findViewById<SwitchCompat>(R.id.swAge).isChecked) {
                            "yes"
                        } else {
                            "no"
                        }
                        // The map is cleared first so that no key from an earlier request is sent
                        // again.
                        upValues.clear()
                        upValues["token"] = getAppSession()!!.user!!.token
                        upValues["image"] = tempImage
                        upValues["first_name"] = firstName
                        upValues["last_name"] = lastName
                        upValues["email"] = email
                        upValues["gender"] = gender
                        upValues["age"] = age
                        upValues["about"] = about
                        upValues["where_you_work"] = work
                        upValues["education"] = education
                        upValues["school"] = wentToSchool
                        // Both Instagram fields are always sent as empty strings from this form.
                        upValues["instagram_id"] = ""
                        upValues["instagram_link"] = ""
                        upValues["relationship_status"] = relationShipStatus
                        upValues["is_smoke"] = doYouSmoke
                        upValues["is_drink"] = doYouDrink
                        upValues["location"] = location
                        upValues["city"] = city
                        upValues["state"] = state
                        // Coordinates are 0.0 until a location has been resolved, and are sent as
                        // decimal strings.
                        upValues["location_lat"] = latitude.toString()
                        upValues["location_long"] = longitude.toString()
                        upValues["sign"] = zodiacSigns
                        upValues["show_age"] = showAge
                        // The request type "edit-profile" is passed back to onDataUpdated, which
                        // then only shows the server message.
                        checkPreUpdateData("edit-profile")
                        getUpdateDataViewModel()!!.updateData(
                            getUpValues(),
                            getAppSession()!!, getUtilities()!!, "edit-profile"
                        )

                    } else {
                        // The click listener is set again after a failed check, so the button
                        // stays active.
                        requireView().findViewById<TextView>(R.id.cvButton).setOnClickListener(this)
                    }
                }
                v === requireView().findViewById<TextView>(R.id.tvUserMobileNumber) -> {
                    showBottomSheetDialog()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Checks run in a fixed order and stop at the first failure, so the user sees only one message
     * at a time. Names and school need at least 3 characters.
     */
    private fun isValid(): Boolean {
        return if (firstName.length < 3) {
            getUtilities()!!.showToast(getString(R.string.first_name_require))
            false
        } else if (lastName.length < 3) {
            getUtilities()!!.showToast(getString(R.string.last_name_require))
            false
        }
        else if (age.isEmpty()) {
            getUtilities()!!.showToast(getString(R.string.age_require))
            false
        } else if (difference(age.toFloat()).toFloat() < 18) {
            getUtilities()!!.showToast(getString(R.string.age_error))
            false
        } else if (education.isEmpty()) {
            getUtilities()!!.showToast(getString(R.string.education_require))
            false
        } else if (wentToSchool.length < 3) {
            getUtilities()!!.showToast(getString(R.string.school_require))
            false
        } else if (about.isEmpty()) {
            getUtilities()!!.showToast(getString(R.string.about_you_require))
            false
        } else if (gender.isEmpty()) {
            getUtilities()!!.showToast(getString(R.string.gender_req_description))
            false
        }  else if (city.isEmpty() && state.isEmpty()) {
            getUtilities()!!.showToast(getString(R.string.location_require))
            false
        } else if (zodiacSigns.isEmpty()) {
            getUtilities()!!.showToast(getString(R.string.sign_req))
            false
        } else {
            true
        }
    }

    /**
     * Returns the current year minus the given value, as a decimal string; for example, in a year
     * of 2024 an input of 25 gives "1999.0".
     */
    private fun difference(age: Float): String {
        var diff = ""
        val date = Calendar.getInstance()
        val currentYear = date[Calendar.YEAR]
        diff = (currentYear - age).toString()
        return diff
    }

    /**
     * Request code 90901 marks results that come back from the location bottom sheet.
     */
    private fun showBottomSheetDialog() {
        val fragment = LocationBottomSheet()
        fragment.setTargetFragment(this, 90901)
        fragment.show(
            getParentFragmentManager(),
            "location"
        )
    }

    /**
     * When set is true, the resolved address is also written into the location field. When it is
     * false, only the stored fields and preferences are updated.
     */
    private fun getCurrentLocation(set: Boolean) {
        getLastLocation(object:LocationFinder{
            override fun location(latLng: LatLng?) {
                // The progress dialog is closed before the location is checked, so a missing
                // location does not leave it on screen.
                getUtilities()!!.removeProgressDialog()
                if(latLng!=null) {
                    getException(activity!!, latLng?.latitude, latLng?.longitude, set)
                }else{
                    if(set)
                        // With no fix, the field is reset to the last known location text so it
                        // does not stay blank.
                        requireView().findViewById<TextView>(R.id.etLocation).text = location
                    getUtilities()!!.showToast("Location not found")
                }
            }

            override fun getException(activity: Activity, oldLat: Double, oldLng: Double, set: Boolean) {
                super.getException(activity, oldLat, oldLng, set)
                try {
                    val geo = Geocoder(
                        activity,
                        Locale.getDefault()
                    )
                    // Only the single best address match is requested for the coordinates.
                    var addresses: List<Address?> =
                        geo.getFromLocation(oldLat, oldLng, 1)
                    while (addresses.isEmpty()) {
                        addresses =
                            geo.getFromLocation(oldLat, oldLng, 1)
                    }
                    if (addresses.isNotEmpty()) {
                        // Any part may be null, and would then appear as "null" in the location
                        // text.
                        val city: String? = addresses[0]!!.locality
                        var state: String? = addresses[0]!!.adminArea
                        val country: String? = addresses[0]!!.countryName
                        location = "$city, $state, $country"
                        if(set)
                        requireView().findViewById<TextView>(R.id.etLocation).text = location
                        // These two state names are shortened to the codes the app stores; all
                        // other names are kept in full.
                        if (state != null) {
                            when {
                                state.contains("Uttar") -> {
                                    state = "UP"
                                }
                                state.contains("Madhya") -> {
                                    state = "MP"
                                }
                            }
                        }
                        // A null city or state throws here; the catch below records it, and the
                        // fragment fields are left unchanged.
                        getUtilities()!!.savePreference("city", city!!)
                        getUtilities()!!.savePreference("state", state!!)
                        getUtilities()!!.savePreference("latitude", oldLat.toString())
                        getUtilities()!!.savePreference("longitude", oldLng.toString())

                        // The fragment fields are updated only after the preferences are saved, so
                        // the two always agree.
                        this@EditProfile.latitude = oldLat
                        this@EditProfile.longitude = oldLng
                        this@EditProfile.city = city
                        this@EditProfile.state = state
                    } else {
                        getUtilities()!!.showToast(getString(R.string.location_not_found))
                    }
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }

        },activity!!)
    }

    /**
     * The login result comes back under EDIT_PROFILE_RESPONSE.
     */
    fun initInstagram() {
        startActivityForResult(
            Intent(
                activity,
                InstagramLoginActivity::class.java
            ), EDIT_PROFILE_RESPONSE
        )
    }
}
