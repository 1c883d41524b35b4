package com.it.squads.ui

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.it.squads.BaseFragment
import com.it.squads.R
import com.it.squads.data.updatedata.UpdateDataView
import com.it.squads.dto.UtilityDTO
import com.it.squads.util.Utilities

/**
 * Edit-profile screen that fills its form from the session user and keeps the chosen answers in
 * fields for later updates.
 */
class EditProfile : BaseFragment(), View.OnClickListener, UpdateDataView {
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    var profileImageCountTemp: Int = 0
    var selectedImagePosition = 0
    var imageList: ArrayList<UtilityDTO> = arrayListOf()
    private var gender = ""
    private var relationShipStatus = ""
    private var doYouSmoke = ""
    private var doYouDrink = ""
    private var location = ""
    private var city = ""
    private var state = ""
    private var doYouSmokeWeed = ""

    /**
     * Any failure here is caught below and only printed, so the form can be left partly filled
     * with no message to the user.
     */
    private fun setData() {
        try {
            view!!.findViewById<EditText>(R.id.etFirstName).setText(appSession!!.user!!.firstName)
            view!!.findViewById<EditText>(R.id.etLastName).setText(appSession!!.user!!.lastName)
            view!!.findViewById<TextView>(R.id.tvSelectAge).text = appSession!!.user!!.age
            view!!.findViewById<EditText>(R.id.etWork).setText(appSession!!.user!!.whereYouWork)
            view!!.findViewById<TextView>(R.id.tvSelectEducation).text = appSession!!.user!!.education
            view!!.findViewById<EditText>(R.id.etWentSchool).setText(appSession!!.user!!.whereYouWentToSchool)
            view!!.findViewById<TextView>(R.id.etLocation).text = Utilities.upperCaseFirst(appSession!!.user!!.location)
            view!!.findViewById<TextView>(R.id.tvSelectSign).text = appSession!!.user!!.zodicSigns
            if (appSession!!.user!!.about.isNotEmpty()) {
                view!!.findViewById<EditText>(R.id.etAbout).setText(appSession!!.user!!.about)
                // This shows the characters left of 500. For example, a 120-character about text
                // shows 380. With an empty about, the counter is left untouched.
                view!!.findViewById<TextView>(R.id.tvAboutCount).text =
                    (500 - view!!.findViewById<EditText>(R.id.etAbout).text.length).toString()
            }

            latitude = appSession!!.user!!.latitude
            longitude = appSession!!.user!!.longitude
            location = appSession!!.user!!.location
            city = appSession!!.user!!.city


            state = appSession!!.user!!.state

            // A coordinate of exactly 0.0 counts as unset and triggers a location lookup. The
            // label below still shows the saved location string.
            if (latitude == 0.0 || longitude == 0.0) {
                getCurrentLocation(true)
            }


            view!!.findViewById<TextView>(R.id.etLocation).text = Utilities.upperCaseFirst(location)

            // The switch is on only for the exact value "yes".
            view!!.findViewById<SwitchCompat>(R.id.swAge).isChecked = appSession!!.user!!.showAge == "yes"
            if (appSession!!.user!!.instagramToken.isNotEmpty()) {
                view!!.findViewById<TextView>(R.id.tvConnectSocial).text = getString(R.string.disconnect_instagram)
            }
            // Matching is exact and case-sensitive, so any other value leaves every radio button
            // unchecked.
            when (appSession!!.user!!.gender) {
                "female" -> view!!.findViewById<RadioButton>(R.id.radioFemale).isChecked = true

                "male" -> view!!.findViewById<RadioButton>(R.id.radioMale).isChecked = true

                "other" -> view!!.findViewById<RadioButton>(R.id.radioOther).isChecked = true
            }

            // relationShipStatus changes only on one of these four values. Otherwise it keeps its
            // previous value, which starts empty.
            when (appSession!!.user!!.relationshipStatus) {
                "in a relationship" -> {
                    view!!.findViewById<RadioButton>(R.id.radioInRelationship).isChecked = true
                    relationShipStatus = "in a relationship"
                }

                "single" -> {
                    view!!.findViewById<RadioButton>(R.id.radioSingle).isChecked = true
                    relationShipStatus = "single"
                }

                "it's complicated" -> {
                    view!!.findViewById<RadioButton>(R.id.radioItsComplicated).isChecked = true
                    relationShipStatus = "it's complicated"
                }

                "Prefer not to say" -> {
                    view!!.findViewById<RadioButton>(R.id.radioPreferNot).isChecked = true
                    relationShipStatus = "Prefer not to say"
                }
            }

            when (appSession!!.user!!.smoke) {
                "socially" -> view!!.findViewById<RadioButton>(R.id.radioSmokeSocially).isChecked = true
                "yes" -> view!!.findViewById<RadioButton>(R.id.radioSmokeYes).isChecked = true
                "no" -> view!!.findViewById<RadioButton>(R.id.radioSmokeNo).isChecked = true
                "Prefer not to say" -> view!!.findViewById<RadioButton>(R.id.radioSmokePreferNot).isChecked = true
            }
            // The raw value is stored even when no radio button matched it.
            doYouSmoke = appSession!!.user!!.smoke

            when (appSession!!.user!!.drink) {
                "socially" -> view!!.findViewById<RadioButton>(R.id.radioDrinkSocially).isChecked = true
                "yes" -> view!!.findViewById<RadioButton>(R.id.radioDrinkYes).isChecked = true
                "no" -> view!!.findViewById<RadioButton>(R.id.radioDrinkNo).isChecked = true
                "Prefer not to say" -> view!!.findViewById<RadioButton>(R.id.radioDrinkPreferNot).isChecked = true
            }
            doYouDrink = appSession!!.user!!.drink

            when (appSession!!.user!!.smokeWeed) {
                "socially" -> view!!.findViewById<RadioButton>(R.id.radioSmokeWeedSocially).isChecked = true
                "yes" -> view!!.findViewById<RadioButton>(R.id.radioSmokeWeedYes).isChecked = true
                "no" -> view!!.findViewById<RadioButton>(R.id.radioSmokeWeedNo).isChecked = true
                "Prefer not to say" -> view!!.findViewById<RadioButton>(R.id.radioSmokePreferNot).isChecked = true
            }
            doYouSmokeWeed = appSession!!.user!!.smokeWeed


            profileImageCountTemp = appSession!!.user!!.imageList.size
            // With no user images, imageList is left as it was and no adapter is set here.
            if (profileImageCountTemp != 0) {
                imageList.clear()
                // Six image slots; slots without a user image become "add" placeholders
                for (i in 0..5) {
                    val utilityDTO = UtilityDTO()
                    if (profileImageCountTemp == 0 || i >= profileImageCountTemp) {
                        utilityDTO.setImage("")
                        utilityDTO.type = "add"
                    } else {
                        utilityDTO.setImage(appSession!!.user!!.imageList[i].image)
                    }
                    imageList.add(utilityDTO)

                    // This always ends as the user's image count, which is the index of the first
                    // empty slot. For example, 2 images give position 2. With more than six images
                    // it points past the last slot.
                    selectedImagePosition = profileImageCountTemp
                }
                setImageAdapter()
                resetImageList()
            }
            // The label depends only on whether a mobile number is already saved.
            if (appSession!!.user!!.mobileNumber.isNotEmpty()) {
                view!!.findViewById<TextView>(R.id.tvUserMobileNumber).text = "Change Mobile Number"
            } else {
                view!!.findViewById<TextView>(R.id.tvUserMobileNumber).text = "Add Mobile Number"
            }
        } catch (e: IndexOutOfBoundsException) {
            setImageAdapter()
            resetImageList()
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
