package com.it.squads.ui

import android.Manifest
import android.content.Context
import android.location.Geocoder
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProviders
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.google.android.libraries.places.api.Places
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.adapter.AddImageAdapter
import com.it.squads.data.updatedata.UpdateDataView
import com.it.squads.data.updatedata.UpdateDataViewModel
import com.it.squads.dto.UtilityDTO
import com.it.squads.instagram.InstagramApp
import com.it.squads.util.AppSession
import com.it.squads.util.GPSTracker
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.Utilities
import kotlinx.android.synthetic.main.edit_profile.*
import java.util.ArrayList
import java.util.Arrays
import java.util.HashMap
import java.util.Locale

class EditProfile : BaseFragment(), View.OnClickListener, UpdateDataView {
    var storedVerificationId: String = ""

    private lateinit var imageAdapter: AddImageAdapter
    private lateinit var callbackManager: CallbackManager
    private lateinit var mInstagramApp: InstagramApp
    var profileImageCountTemp: Int = 0
    var isFromImage: Boolean = false
    var isFBPP: Boolean = false

    var resendToken: PhoneAuthProvider.ForceResendingToken? = null
    lateinit var bottomSheetDialog: BottomSheetDialog
    var etOTP: EditText? = null
    var etReportUser: EditText? = null
    override val upValues: HashMap<String, String> = HashMap()
    override var updateDataViewModel: UpdateDataViewModel? = null
    var selectedImagePosition: Int = 0
    var mobileNumberNew: String? = ""
    var setMobileNumberType: Int = 0

    var mAuth: FirebaseAuth? = FirebaseAuth.getInstance()

    var imageList = ArrayList<UtilityDTO>()
    private var ageList = ArrayList<String>()
    private var interestedInList = ArrayList<UtilityDTO>()
    private var instagramImageList = ArrayList<UtilityDTO>()
    private var tempImage: String = ""
    private var firstName: String = ""
    private var lastName: String = ""
    private var email: String = ""
    private var gender: String = ""
    private var age: String = ""
    private var work: String = ""
    private var education: String = ""
    private var wentToSchool: String = ""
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
    private var country: String = ""
    private var zodiacSigns: String = ""
    private var doYouSmokeWeed: String = ""
    private var showAge: String = ""

    var tvMobileNumber: TextView? = null
    private var latitude = 0.0
    private var longitude = 0.0
    var geocode: Geocoder? = null
    private var AUTOCOMPLETE_REQUEST_CODE: Int = 1001

    private lateinit var gps: GPSTracker

    private val onClickCallbackImage: OnClickListenerApp.OnClickCallback = ImageClickCallback(this)

    private val facebookCallback = FacebookLoginCallback(this)

    // Receives the Instagram login result and sends the linked account to the server
    private val handler = Handler(Handler.Callback { message: Message ->
        if (message.what == InstagramApp.WHAT_FINALIZE) {
            val userInfo = mInstagramApp.userInfo
            // Uses "!!", so a finalized Instagram result without a "media" or "username" entry
            // throws here before any upload starts.
            instagramPost = userInfo["media"]!!
            instagramToken = mInstagramApp.token
            instagramId = userInfo["username"]!!
            // Clear first, because upValues is shared with other update calls and stale keys from
            // an earlier request would otherwise be sent with "add-social".
            upValues.clear()
            upValues["token"] = appSession!!.user!!.token
            upValues["instagram_id"] = instagramId
            upValues["instagram_token"] = instagramToken
            upValues["instagram_post"] = instagramPost
            // Runs before updateData with the same "add-social" key, so the pre-update step always
            // sees the request this result is about to send.
            checkPreUpdateData("add-social")
            updateDataViewModel!!.updateData(upValues, appSession!!, utilities!!, "add-social")
        }
        // Returning false lets the Handler's own handleMessage run as well, so the message is
        // never marked as consumed.
        false
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before initUpdateData(), which relies on updateDataViewModel being non-null.
        updateDataViewModel = ViewModelProviders.of(this)[UpdateDataViewModel::class.java]
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)

        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        initUpdateData()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.edit_profile, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Runs in onAttach so the SDK and callbackManager exist before initView registers
        // fbLoginButton against callbackManager.
        FacebookSdk.sdkInitialize(context)
        callbackManager = CallbackManager.Factory.create()

        // Places may be initialized only once per process; the check lets the fragment be attached
        // again without repeating it.
        if (!Places.isInitialized()) {
            Places.initialize(activity!!, getString(R.string.google_api_key))
            Places.createClient(activity!!)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            super.onViewCreated(view, savedInstanceState)
            initHeader()
            initView()
            // Overwrites the instance taken at construction; if initHeader or initView throws,
            // this line is skipped and the earlier instance stays in place.
            mAuth = FirebaseAuth.getInstance()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * initialize header
     */
    private fun initHeader() {
        // initHeader can run when the fragment has no activity; returning early avoids the cast to
        // MainActivity below failing on null.
        if (activity == null) {
            return
        }

        val activity = activity as MainActivity
        activity.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // The rest of the header setup is deferred by 100 ms to a Runnable on the main thread
        // rather than run inline.
        Handler().postDelayed(InitHeaderRunnable(activity), 100)

        activity.setHeaderTitle(getString(R.string.edit_profile))
    }

    /**
     * initialize view
     */
    private fun initView() {
        try {
            setDialogProgress(dialogProgress(activity!!))

            cvButton.setOnClickListener(this)
            tvSelectSign.setOnClickListener(this)
            tvSelectAge.setOnClickListener(this)
            tvSelectEducation.setOnClickListener(this)
            radioSingle.setOnClickListener(this)
            radioInRelationship.setOnClickListener(this)
            radioItsComplicated.setOnClickListener(this)
            radioPreferNot.setOnClickListener(this)
            radioSmokeNo.setOnClickListener(this)
            radioSmokeYes.setOnClickListener(this)
            radioSmokeSocially.setOnClickListener(this)
            radioSmokePreferNot.setOnClickListener(this)
            radioSmokeWeedNo.setOnClickListener(this)
            radioSmokeWeedYes.setOnClickListener(this)
            radioSmokeWeedSocially.setOnClickListener(this)
            radioSmokeWeedPreferNot.setOnClickListener(this)
            radioDrinkNo.setOnClickListener(this)
            radioDrinkYes.setOnClickListener(this)
            radioDrinkSocially.setOnClickListener(this)
            radioDrinkPreferNot.setOnClickListener(this)
            tvFilter.setOnClickListener(this)
            ivCurrentLocation.setOnClickListener(this)
            tvConnectSocial.setOnClickListener(this)
            tvUserMobileNumber.setOnClickListener(this)
            etLocation.setOnClickListener(this)

            fbLoginButton.registerCallback(callbackManager, this.facebookCallback)
            fbLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"))
            fbLoginButton.setFragment(this)

            // Fills exactly five "add" placeholders only when the list is empty, so a recreated
            // view keeps images already chosen instead of adding five more.
            if (imageList.isEmpty()) {
                for (i in 0 until 5) {
                    val dto = UtilityDTO()
                    dto.image = ""
                    dto.type = "add"
                    imageList.add(dto)
                }
            }

            // Cleared before refilling so repeated view creation never duplicates entries; the
            // loop yields 63 labels, "18 Years" through "80 Years".
            ageList.clear()
            for (i in 18..80) {
                ageList.add("$i Years")
            }

            setImageAdapter()

            //edit profile data
            etEmail.setText(appSession!!.user!!.email)

            // An empty gender is taken as no saved profile, so the form is left blank and only the
            // email is prefilled.
            if (appSession!!.user!!.gender.isNotEmpty()) {
                setData()
            }

            geocode = Geocoder(context, Locale.getDefault())

            etAbout.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (etAbout.text.toString().isNotEmpty()) {
                        // Shows the characters left out of 500; for example, 120 typed characters
                        // display 380. Past 500 the value goes negative.
                        tvAboutCount.text = (500 - etAbout.text.length).toString()
                        tvAboutCount.visibility = View.VISIBLE
                    } else {
                        tvAboutCount.visibility = View.INVISIBLE
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence?, start: Int,
                    count: Int, after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?, start: Int,
                    before: Int, count: Int
                ) {
                }
            })

            // Placed last because the early return on a missing camera permission skips nothing
            // else in this method.
            if (!checkPermission(arrayOf(Manifest.permission.CAMERA), arrayOf(1007))) {
                return
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

}
