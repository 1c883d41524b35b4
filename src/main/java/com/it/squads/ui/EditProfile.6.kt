package com.it.squads.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.adapter.AddImageAdapter
import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.data.updatedata.UpdateDataView
import com.it.squads.data.updatedata.UpdateDataViewModel
import com.it.squads.dto.UserDTO
import com.it.squads.dto.UtilityDTO
import com.it.squads.tasks.BaseUrlTask
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject

class EditProfile : BaseFragment(), View.OnClickListener, UpdateDataView {

    private var imageAdapter: AddImageAdapter? = null

    internal var selectedImagePosition: Int = 0
    internal var profileImageCountTemp: Int = 0
    internal var imageList: ArrayList<UtilityDTO> = ArrayList()
    private var interestedInList: ArrayList<UtilityDTO> = ArrayList()
    private var instagramImageList: ArrayList<UtilityDTO> = ArrayList()

    private var updateDataViewModel: UpdateDataViewModel? = null

    private var firstName: String = ""
    private var lastName: String = ""
    private var email: String = ""
    private var gender: String = ""
    private var age: String = ""
    private var work: String = ""
    private var education: String = ""
    private var wentToSchool = ""
    private var about: String = ""
    private var instagramId: String = ""
    private var instagramToken: String = ""
    private var instagramPost: String = ""
    private var relationShipStatus: String = ""
    private var doYouSmoke: String = ""
    private var doYouDrink: String = ""
    private var location: String = ""
    private var city: String = ""
    private var state: String = ""
    private var zodiacSigns: String = ""
    private var showAge: String = ""
    private var mobileNumberNew: String = ""

    /**
     * Coordinates start at 0.0 until a location is set, and that value is written to the user on
     * save.
     */
    private var latitude: Double = 0.toDouble()
    private var longitude: Double = 0.toDouble()

    private var etReportUser: EditText? = null
    private var tvMobileNumber: TextView? = null
    private var etOTP: EditText? = null
    internal var isFromImage: Boolean = false

    internal var bottomSheetDialog: BottomSheetDialog? = null

    override fun initUpdateData() {
        try {
            updateDataViewModel!!.successData.observe(this, Observer<LiveDataResult> {
                // The progress dialog is dismissed before any branch runs, so it closes on success
                // and on failure alike.
                onPostUpdateData(it.requestType)
                if (it.isSuccess) {
                    //success
                    if (it.requestType == "upload-image") {
                        // On upload success the selected slot takes the returned file name and is
                        // marked "uploaded" before the list is redrawn.
                        imageList[selectedImagePosition].image = it.result.fileName
                        imageList[selectedImagePosition].type = "uploaded"
                        resetImageList()
                        // The counter and the selection move together, so the next upload goes to
                        // the slot after the last filled one; with 2 images the upload lands in
                        // slot 2, the count becomes 3 and slot 3 is selected next.
                        profileImageCountTemp++
                        selectedImagePosition = profileImageCountTemp
                    } else if (it.requestType == "add-social") {
                        // The first request parameter tells a disconnect from a connect; a
                        // disconnect blanks all three Instagram fields locally and in the session
                        // user.
                        if (it.params[0] == "disconnect") {
                            instagramId = ""
                            instagramToken = ""
                            instagramPost = ""

                            var user = appSession!!.user!!
                            user.instagramId = instagramId
                            user.instagramToken = instagramToken
                            user.instagramPost = instagramPost

                            appSession!!.user = user
                            view!!.findViewById<TextView>(R.id.tvConnectSocial).text = getString(R.string.connect_social_media)
                        } else {
                            var user = appSession!!.user!!
                            // The connect branch copies the Instagram fields as they already stand
                            // in this fragment; they are not read from the response.
                            user.instagramId = instagramId
                            user.instagramToken = instagramToken
                            user.instagramPost = instagramPost

                            appSession!!.user = user
                            if (isFromImage)
                                openInstaImage()

                            view!!.findViewById<TextView>(R.id.tvConnectSocial).text = getString(R.string.disconnect_instagram)
                        }
                        // The connect/disconnect listener is attached again after every add-social
                        // response, on success here and on failure below.
                        view!!.findViewById<TextView>(R.id.tvConnectSocial).setOnClickListener(this)
                    } else if (it.requestType == "update-mobile-number") {
                        bottomSheetDialog!!.dismiss()
                        var user = appSession!!.user!!
                        user.mobileNumber = mobileNumberNew
                        appSession!!.user = user
                        (view!!.findViewById<TextView>(R.id.tvUserMobileNumber) as TextView).text = "Change Mobile Number"
                        (activity as MainActivity).showSnackBar(it.result.message)
                    } else {
                        // The session user's lists are rebuilt from the screen state; slots
                        // without an image and entries without an id are dropped.
                        var user = appSession!!.user!!
                        user.imageList.clear()
                        user.interestedIn.clear()
                        for (utilityDTO in imageList) {
                            if (utilityDTO.image.isNotEmpty())
                                user.imageList.add(utilityDTO)
                        }

                        for (utilityDTO in interestedInList) {
                            if (utilityDTO.id.isNotEmpty())
                                user.interestedIn.add(utilityDTO)
                        }

                        // The token is the only value taken from the response, so the response
                        // data must be a UserDTO or the cast throws.
                        user.token = (it.result.data as UserDTO).token
                        user.firstName = firstName
                        user.lastName = lastName
                        user.email = email
                        user.gender = gender
                        user.age = age
                        user.about = about
                        user.relationshipStatus = relationShipStatus
                        user.whereYouWork = work
                        user.education = education
                        user.whereYouWentToSchool = wentToSchool
                        user.instagramId = instagramId
                        user.instagramToken = instagramToken
                        user.smoke = doYouSmoke
                        user.drink = doYouDrink
                        user.location = location
                        user.state = state
                        user.city = city
                        user.longitude = longitude
                        user.latitude = latitude
                        user.zodicSigns = zodiacSigns
                        user.showAge = showAge

                        appSession!!.user = user

                        (activity as MainActivity).showSnackBar(it.result.message)
                        // UserProfile is added on top of this fragment with it as target and
                        // request code 9090.
                        fragment = UserProfile()
                        fragment!!.setTargetFragment(this, 9090)
                        addFragmentWithoutRemove(R.id.container, fragment!!, "UserProfile")
                    }
                } else {
                    //error
                    if (it.requestType == "upload-image") {
                        // On upload failure the slot goes back to type "add" and only that item is
                        // redrawn.
                        imageList[selectedImagePosition].image = it.result.fileName
                        imageList[selectedImagePosition].type = "add"
                        imageAdapter!!.notifyItemChanged(selectedImagePosition)
                    }
                    if (it.requestType == "add-social")
                        view!!.findViewById<TextView>(R.id.tvConnectSocial).setOnClickListener(this)
                    // Only error types 3, 4, 5, 400, 404 and -1 show a dialog; any other type
                    // shows nothing.
                    when (it.errorType) {
                        3 -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.network_error))
                        4 -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                        5 -> {
                            // refresh the base URL before reporting the server error
                            BaseUrlTask(activity!!).data
                            dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                        }
                        400 -> dialogOK(activity!!, resources.getString(R.string.whoops), it.result.message)
                        404 -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                        -1 -> dialogOK(activity!!, resources.getString(R.string.whoops), it.result.message)

                    }
                    // A failed mobile number update puts the sheet back on number entry, with the
                    // OTP field and the number label hidden.
                    if (it.requestType == "update-mobile-number") {
                        setSetMobileNumberType(0)
                        etReportUser!!.visibility = View.VISIBLE
                        etOTP!!.visibility = View.GONE
                        tvMobileNumber!!.visibility = View.GONE
                    }
                }
            })
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun checkPreUpdateData(requestType: String) {
        // Paired with onPostUpdateData, which dismisses the progress dialog when the result
        // arrives.
        dialogProgress(activity!!).show()
    }

    override fun onPostUpdateData(requestType: String) {
        dialogProgress(activity!!).dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            (activity as MainActivity).setHeaderVisibility(View.GONE)
            (activity as MainActivity).setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            // The target is told RESULT_OK on every destroy, but only when a nonzero request code
            // was set.
            if (targetFragment != null && targetRequestCode != 0)
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun getInstagramList() {
        try {
            // The stored post is a JSON array; an empty string skips parsing and leaves the
            // previous list as it is.
            if (appSession!!.user!!.instagramPost.isNotEmpty() && appSession!!.user!!.instagramPost != "") {
                instagramImageList.clear()
                val array = JSONArray(appSession!!.user!!.instagramPost)
                for (j in 0 until array.length())
                {
                    val objOrder: JSONObject = array.getJSONObject(j)
                    val utilityDTO = UtilityDTO()
                    // Each element must hold "standard_url" and "thumbnail_url"; a missing key
                    // throws, the catch swallows it, and the list keeps the items read so far.
                    utilityDTO.image = objOrder.getString("standard_url")
                    utilityDTO.thumbnail = objOrder.getString("thumbnail_url")
                    instagramImageList.add(utilityDTO)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
