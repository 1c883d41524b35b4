/*
 * Edits the signed-in user's profile inside MainActivity. It fills the form from the AppSession
 * user, takes answers from radio buttons, bottom-sheet pickers, Places autocomplete, GPS and child
 * fragments, and sends them through UpdateDataViewModel. Pictures come from the gallery, the
 * camera or a Facebook/Instagram download, pass through performCrop and onActivityResult, and are
 * compressed and uploaded one slot at a time. Every server call refills the shared upValues map,
 * shows progress through checkPreUpdateData and passes a request-type string. The single observer
 * in initUpdateData switches on that string to update the slot list, the session user or the
 * mobile-number sheet.
 */
package com.it.squads.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.FileProvider
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.adapter.AddImageAdapter
import com.it.squads.adapter.ShowImageAdapter
import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.data.updatedata.UpdateDataView
import com.it.squads.data.updatedata.UpdateDataViewModel
import com.it.squads.dialog.DialogConfirm
import com.it.squads.dto.UserDTO
import com.it.squads.dto.UtilityDTO
import com.it.squads.instagram.InstagramApp
import com.it.squads.tasks.BaseUrlTask
import com.it.squads.util.AppSession
import com.it.squads.util.BaseInterface
import com.it.squads.util.GPSTracker
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.Utilities
import kotlinx.android.synthetic.main.edit_profile.*
import java.io.File
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Date
import java.util.HashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class EditProfile : BaseFragment(), View.OnClickListener, UpdateDataView {
    var storedVerificationId: String = ""

    private var imageAdapter: AddImageAdapter? = null
    private lateinit var callbackManager: CallbackManager
    private lateinit var mInstagramApp: InstagramApp
    /**
     * Number of filled image slots. setData sets it from the session user and each successful
     * upload adds one, after which selectedImagePosition is moved to the new count, so the next
     * picture fills the next slot.
     */
    var profileImageCount: Int = 0
    /**
     * When true, a successful add-social response reopens the Instagram picture sheet through
     * openInstaImage. openInstaImage itself sets it back to false, so the sheet is not reopened a
     * second time.
     */
    var isFromImage: Boolean = false
    /**
     * Set by openInstaImage. The crop branch of onActivityResult then uploads picturePath as it is
     * instead of compressing the cropped file.
     */
    var isSocialMediaImage: Boolean = false

    var resendToken: PhoneAuthProvider.ForceResendingToken? = null
    /**
     * One field shared by every sheet this fragment opens. The list sheets clear it on dismiss,
     * and the update-mobile-number success branch dismisses it, so it has to still point at the
     * mobile sheet at that moment.
     */
    var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * The OTP field, the number field and tvMobileNumber below belong to the mobile-number sheet.
     * They are kept as fields so the error branch of initUpdateData can switch that sheet back to
     * number entry, and they stay null until showBottomSheetDialog() has run.
     */
    var etOTP: EditText? = null
    var etReportUser: EditText? = null
    /**
     * One request map reused by every server call: profile save, image upload, Instagram link and
     * mobile number. Each sender clears it first, so keys from an earlier request, such as
     * profile_image, are not sent along.
     */
    override val upValues: HashMap<String, String> = HashMap()
    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * Index in imageList that the next cropped picture fills and that the upload-image response
     * later updates, whether the upload succeeds or fails.
     */
    var selectedImagePosition: Int = 0
    /**
     * Number being verified. signInWithPhoneAuthCredential sends it after Firebase accepts the
     * code, and the update-mobile-number success branch stores it in the session user.
     */
    var mobileNumberNew: String? = ""
    /**
     * Step of the mobile-number sheet. Every path that returns the sheet to number entry sets it
     * back to 0.
     */
    var setMobileNumberType: Int = 0

    /**
     * Reassigned in onViewCreated. Used only for phone-credential sign-in before a new mobile
     * number is sent.
     */
    private var mAuth: FirebaseAuth = FirebaseAuth.getInstance()

    /**
     * Slot list shown by AddImageAdapter. A slot of type "add" is an empty placeholder,
     * "uploading" holds a local compressed path, and "uploaded" holds the file name the server
     * returned.
     */
    var imageList = ArrayList<UtilityDTO>()
    /**
     * Labels such as "25 Years", rebuilt in initView and shown by the age sheet.
     */
    private var ageList = ArrayList<String>()
    /**
     * Interests as UtilityDTO entries. It is filled from the session in setData, replaced by the
     * JSON that AddInterest returns, and sent on save as interested_in.
     */
    private var interestedInList = ArrayList<UtilityDTO>()
    /**
     * Posts parsed from the session's stored Instagram JSON, shown as a grid in the "instagram"
     * sheet.
     */
    private var instagramImageList = ArrayList<UtilityDTO>()
    /**
     * JSON array of slot images, built when save is pressed. It is an empty string when no slot
     * has an image.
     */
    private var tempImage: String = ""
    /**
     * Form values copied from the views when save is pressed. The edit-profile success branch of
     * initUpdateData writes these same fields into the session user, so they hold what was sent
     * until the response arrives.
     */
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
    /**
     * Unlike the text fields, these four choices are never read from the views at save time. The
     * radio handlers in onClick and setData set them directly.
     */
    private var relationShipStatus: String = ""
    private var doYouSmoke: String = ""
    private var doYouDrink: String = ""
    /**
     * The location text is re-read from etLocation when saving. City, state and both coordinates
     * come only from the session, the GPS/geocoder path or Places autocomplete.
     */
    private var location: String = ""
    private var city: String = ""
    private var state: String = ""
    private var country: String = ""
    private var zodiacSigns: String = ""
    private var doYouSmokeWeed: String = ""
    /**
     * "yes" or "no" from the swAge switch, fixed only after validation passes.
     */
    private var showAge: String = ""

    var tvMobileNumber: TextView? = null
    /**
     * A value of 0.0 in either coordinate counts as no location. setData then asks
     * getCurrentLocation for the current position.
     */
    private var latitude = 0.0
    private var longitude = 0.0
    /**
     * Created in initView with the default locale and used only by searchLocationByLatLong.
     */
    var geocode: Geocoder? = null
    /**
     * Request code for the Places autocomplete activity, matched in onActivityResult.
     */
    private var AUTOCOMPLETE_REQUEST_CODE: Int = 1001

    /**
     * Created the first time getCurrentLocation finds both location permissions granted, then
     * reused.
     */
    private var gps: GPSTracker? = null

    /**
     * Click handler for the image slots. Every AddImageAdapter that setImageAdapter builds gets
     * this same callback, built with this fragment.
     */
    private val onClickCallbackImage: OnClickListenerApp.OnClickCallback = EditProfileImageClickCallback(this)

    /**
     * Registered on fbLoginButton in initView, together with the callbackManager created in
     * onAttach.
     */
    private val facebookCallback = EditProfileFacebookCallback(this)

    // Receives the Instagram login result and sends the linked account to the server
    private val handler = Handler(Handler.Callback { message: Message ->
        if (message.what == InstagramApp.WHAT_FINALIZE) {
            // "media" and "username" must both be present in userInfo, as the !! calls require.
            val userInfo = mInstagramApp.userInfo
            instagramPost = userInfo["media"]!!
            instagramToken = mInstagramApp.token
            instagramId = userInfo["username"]!!
            // upValues is cleared so only the token and the three Instagram keys go out. The
            // response lands in the add-social branch of initUpdateData, which copies these three
            // fields into the session user.
            upValues.clear()
            upValues["token"] = appSession!!.user!!.token
            upValues["instagram_id"] = instagramId
            upValues["instagram_token"] = instagramToken
            upValues["instagram_post"] = instagramPost
            checkPreUpdateData("add-social")
            updateDataViewModel!!.updateData(upValues, appSession!!, utilities!!, "add-social")
        }
        // Returning false passes the message on to the Handler's own handleMessage, which does
        // nothing for this plain Handler.
        false
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model has to exist before initUpdateData attaches its observer.
        updateDataViewModel = ViewModelProviders.of(this)[UpdateDataViewModel::class.java]
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)

        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // The observer is registered in onCreate with the fragment as lifecycle owner. There is
        // one observer for the fragment's lifetime, not one for each time the view is recreated.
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
        // onAttach runs before onCreate and onViewCreated. callbackManager is therefore ready when
        // initView registers the Facebook button; the lateinit property would throw if it were
        // read first.
        FacebookSdk.sdkInitialize(context)
        callbackManager = CallbackManager.Factory.create()

        // Places keeps process-wide state. It is initialized only once, and later attachments skip
        // this block.
        if (!Places.isInitialized()) {
            Places.initialize(activity!!, getString(R.string.google_api_key))
            Places.createClient(activity!!)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            super.onViewCreated(view, savedInstanceState)
            // Both calls need the inflated view. If either throws, the exception is printed and
            // the rest of the setup here is skipped.
            initHeader()
            initView()
            mAuth = FirebaseAuth.getInstance()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * initialize header
     */
    private fun initHeader() {
        // Also called from onActivityResult, when the fragment may no longer be attached.
        if (activity == null) {
            return
        }

        val activity = activity as MainActivity
        // The drawer stays locked closed while this screen is shown. onDestroy unlocks it and
        // hides the header again.
        activity.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // Handler() binds to the calling thread's looper, here the main thread. The runnable
        // therefore runs on the main thread 100 ms after this method returns, after the title
        // below is set.
        Handler().postDelayed(EditProfileInitHeaderRunnable(activity), 100)

        activity.setHeaderTitle(getString(R.string.edit_profile))
    }

    /**
     * initialize view
     */
    private fun initView() {
        try {
            setDialogProgress(dialogProgress(activity!!))

            // Every clickable view goes to onClick, which tells them apart by identity.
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
            view!!.findViewById<TextView>(R.id.tvSelectInterest).setOnClickListener(this)

            // The callback fires only because onActivityResult forwards each OK result to
            // callbackManager.
            fbLoginButton.registerCallback(callbackManager, this.facebookCallback)
            fbLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"))
            // Makes the login activity deliver its result to this fragment's onActivityResult
            // rather than the activity's.
            fbLoginButton.setFragment(this)

            // The five placeholder slots are created only when the list is empty. When the view is
            // recreated, the existing slots and their images are kept.
            if (imageList.isEmpty()) {
                for (i in 0 until 5) {
                    val dto = UtilityDTO()
                    dto.image = ""
                    dto.type = "add"
                    imageList.add(dto)
                }
            }

            // Cleared first because initView runs each time the view is created. The range 18..80
            // is inclusive, which gives 63 entries, "18 Years" through "80 Years".
            ageList.clear()
            for (i in 18..80) {
                ageList.add("$i Years")
            }

            // Binds the slot grid before setData. When saved images exist, setData rebuilds the
            // slots and binds them again.
            setImageAdapter()

            //edit profile data
            etEmail.setText(appSession!!.user!!.email)

            // A non-empty gender marks a saved profile. Only then are the other views and choice
            // fields filled from the session.
            if (appSession!!.user!!.gender.isNotEmpty()) {
                setData()
            }

            // Must exist before searchLocationByLatLong runs. The getCurrentLocation call inside
            // setData above can reach it before this line, and the resulting exception is caught
            // there.
            geocode = Geocoder(context, Locale.getDefault())

            etAbout.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (etAbout.text.toString().isNotEmpty()) {
                        // Shows the characters left out of 500. For example, 120 typed characters
                        // show "380", and an empty field hides the counter while INVISIBLE keeps
                        // its space.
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

            // Asks for the camera permission once setup is done. When it is not yet granted, the
            // method returns here, after everything above has already run.
            if (!checkPermission(arrayOf(Manifest.permission.CAMERA), arrayOf(BaseInterface.CAMERA_PERMISSION))) {
                return
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun setData() {
        try {
            // Copies the session user into the views and into the fields that save reads without
            // looking at the views.
            view!!.findViewById<EditText>(R.id.etFirstName).setText(appSession!!.user!!.firstName)
            view!!.findViewById<EditText>(R.id.etLastName).setText(appSession!!.user!!.lastName)
            view!!.findViewById<TextView>(R.id.tvSelectAge).text = appSession!!.user!!.age
            view!!.findViewById<EditText>(R.id.etWork).setText(appSession!!.user!!.whereYouWork)
            view!!.findViewById<TextView>(R.id.tvSelectEducation).text = appSession!!.user!!.education
            view!!.findViewById<EditText>(R.id.etWentSchool).setText(appSession!!.user!!.whereYouWentToSchool)
            view!!.findViewById<TextView>(R.id.etLocation).text = Utilities.upperCaseFirst(appSession!!.user!!.location)
            view!!.findViewById<TextView>(R.id.tvSelectSign).text = appSession!!.user!!.zodicSigns
            // The counter is set only when there is saved text; after that the TextWatcher keeps
            // it current.
            if (appSession!!.user!!.about.isNotEmpty()) {
                view!!.findViewById<EditText>(R.id.etAbout).setText(appSession!!.user!!.about)
                view!!.findViewById<TextView>(R.id.tvAboutCount).text =
                    (500 - view!!.findViewById<EditText>(R.id.etAbout).text.length).toString()
            }

            // Coordinates, location, city and state start from the session, so an unchanged
            // profile saves them back as they were.
            latitude = appSession!!.user!!.latitude
            longitude = appSession!!.user!!.longitude
            location = appSession!!.user!!.location
            city = appSession!!.user!!.city


            state = appSession!!.user!!.state

            // A missing coordinate starts a GPS lookup, which may overwrite latitude, longitude,
            // city and state before the form is filled further.
            if (latitude == 0.0 || longitude == 0.0) {
                getCurrentLocation(true)
            }


            // Writes the location field, not any geocoder text, into etLocation. On save the
            // location is read back from this view.
            view!!.findViewById<TextView>(R.id.etLocation).text = Utilities.upperCaseFirst(location)

            view!!.findViewById<SwitchCompat>(R.id.swAge).isChecked = appSession!!.user!!.showAge == "yes"
            if (appSession!!.user!!.instagramToken.isNotEmpty()) {
                view!!.findViewById<TextView>(R.id.tvConnectSocial).text = getString(R.string.disconnect_instagram)
            }
            // These strings match the ones the save branch of onClick produces. Any other value
            // leaves all three buttons unchecked.
            when (appSession!!.user!!.gender) {
                "female" -> view!!.findViewById<RadioButton>(R.id.radioFemale).isChecked = true

                "male" -> view!!.findViewById<RadioButton>(R.id.radioMale).isChecked = true

                "other" -> view!!.findViewById<RadioButton>(R.id.radioOther).isChecked = true
            }

            // The strings match those the relationship handlers in onClick set. An unknown saved
            // value checks no button and leaves relationShipStatus unchanged, while the three
            // choices below copy the session value even when no button matches.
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

            // The saved interests are kept so a save sends them back unless AddInterest changes them.
            interestedInList.clear()
            interestedInList.addAll(appSession!!.user!!.interestedIn)
            view!!.findViewById<TextView>(R.id.tvSelectInterest).text = interestedInList.joinToString(", ") { it.name }


            // Example: a user with two images gets slots 0 and 1 holding those images, slots 2 to
            // 4 as "add" placeholders, and selectedImagePosition 2, the next slot to fill.
            profileImageCount = appSession!!.user!!.imageList.size
            if (profileImageCount != 0) {
                imageList.clear()
                // Five image slots, as in initView; slots without a user image become "add" placeholders
                for (i in 0 until 5) {
                    val utilityDTO = UtilityDTO()
                    if (profileImageCount == 0 || i >= profileImageCount) {
                        utilityDTO.image = ""
                        utilityDTO.type = "add"
                    } else {
                        utilityDTO.image = appSession!!.user!!.imageList[i].image
                    }
                    imageList.add(utilityDTO)

                    selectedImagePosition = profileImageCount
                }
                // A new adapter binds the rebuilt list, and resetImageList then refreshes it.
                setImageAdapter()
                resetImageList()
            }
            // The label follows whether the session already holds a number. The
            // update-mobile-number success branch later switches it to "Change Mobile Number".
            if (appSession!!.user!!.mobileNumber.isNotEmpty()) {
                view!!.findViewById<TextView>(R.id.tvUserMobileNumber).text = "Change Mobile Number"
            } else {
                view!!.findViewById<TextView>(R.id.tvUserMobileNumber).text = "Add Mobile Number"
            }
        } catch (e: IndexOutOfBoundsException) {
            // If an index error occurs while the slots are rebuilt, the adapter is still bound
            // again, so the grid shows whatever the list holds at that point.
            setImageAdapter()
            resetImageList()
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View) {
        try {
            when {
                // Each branch compares against a fresh findViewById by identity. The first match
                // wins, and a view that matches no branch does nothing.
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
                // Each choice branch sets all four buttons of its group itself and stores the
                // matching string. These exact strings are what setData matches and what save
                // sends.
                v === requireView().findViewById<RadioButton>(R.id.radioSingle) -> {
                    requireView().findViewById<RadioButton>(R.id.radioSingle).isChecked = true
                    requireView().findViewById<RadioButton>(R.id.radioItsComplicated).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioInRelationship).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioPreferNot).isChecked = false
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
                // Smoking uses the same pattern. doYouSmoke is one of the values isValid requires.
                v === requireView().findViewById<RadioButton>(R.id.radioSmokeNo) -> {
                    requireView().findViewById<RadioButton>(R.id.radioSmokeNo).isChecked = true
                    requireView().findViewById<RadioButton>(R.id.radioSmokeYes).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioSmokeSocially).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioSmokePreferNot).isChecked = false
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
                // The weed question uses the same pattern. The value lives only on this fragment
                // and in setData.
                v === requireView().findViewById<RadioButton>(R.id.radioSmokeWeedNo) -> {
                    requireView().findViewById<RadioButton>(R.id.radioSmokeWeedNo).isChecked = true
                    requireView().findViewById<RadioButton>(R.id.radioSmokeWeedYes).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioSmokeWeedSocially).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioSmokeWeedPreferNot).isChecked =
                        false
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
                // Drinking uses the same pattern. doYouDrink is one of the values isValid
                // requires.
                v === requireView().findViewById<RadioButton>(R.id.radioDrinkNo) -> {
                    requireView().findViewById<RadioButton>(R.id.radioDrinkNo).isChecked = true
                    requireView().findViewById<RadioButton>(R.id.radioDrinkYes).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioDrinkSocially).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.radioDrinkPreferNot).isChecked = false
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
                    // Filter is added above this screen, which stays in place, with this fragment
                    // as its target under request code 9090.
                    fragment = Filter()
                    fragment!!.setTargetFragment(this, 9090)
                    addFragmentWithoutRemove(
                        R.id.container,
                        fragment!!,
                        "Filter"
                    )
                }
                v === requireView().findViewById<TextView>(R.id.tvConnectSocial) -> {
                    // The session's Instagram token decides, not the button text. With a stored
                    // token the user is asked to confirm disconnecting; otherwise the OAuth flow
                    // in initInstagram starts.
                    if (getAppSession()!!.user!!.instagramToken.isNotEmpty()) {
                        DialogConfirm(
                            activity!!,
                            resources.getString(R.string.instagram_disconnect_confirm),
                            EditProfileInstagramDisconnectConfirmListener(this)
                        ).show()
                    } else {
                        initInstagram()
                    }
                }
                v === requireView().findViewById<TextView>(R.id.tvSelectInterest) -> {
                    // The chosen interests go to AddInterest as "json_data" and come back the same
                    // way through onActivityResult under request code 9090.
                    bundle = Bundle()
                    bundle!!.putString("json_data", Gson().toJson(interestedInList))
                    fragment = AddInterest()
                    fragment!!.arguments = bundle
                    fragment!!.setTargetFragment(this, 9090)
                    addFragmentWithoutRemove(
                        R.id.container,
                        fragment!!,
                        "AddInterest"
                    )
                }
                // true also reverse-geocodes a usable GPS fix into etLocation.
                v === requireView().findViewById<ImageView>(R.id.ivCurrentLocation) -> getCurrentLocation(
                    true
                )
                v === requireView().findViewById<TextView>(R.id.etLocation) -> {
                    // onActivityResult reads only LAT_LNG and ADDRESS_COMPONENTS from the returned
                    // place.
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

                    // Focus moves off the about field before the full-screen picker opens.
                    requireView().findViewById<EditText>(R.id.etAbout).isFocusable = false
                    requireView().findViewById<TextView>(R.id.etLocation).isFocusable = true
                    // The chosen place comes back to onActivityResult under
                    // AUTOCOMPLETE_REQUEST_CODE.
                    startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE)

                }
                v === requireView().findViewById<TextView>(R.id.cvButton) -> {
                    // Text values are read from the views at the moment of the press. The four
                    // choice fields and the coordinates were already set by earlier handlers.
                    tempImage = getImageJsonString()
                    firstName = requireView().findViewById<EditText>(R.id.etFirstName).text.toString()
                    lastName = requireView().findViewById<EditText>(R.id.etLastName).text.toString()
                    email = requireView().findViewById<TextView>(R.id.etEmail).text.toString()
                    // Example: "25 Years" becomes "25 " with the space before the unit kept. An
                    // age never chosen stays empty and fails validation.
                    age = requireView().findViewById<TextView>(R.id.tvSelectAge).text.toString()
                        .replace("Years", "").replace("Year", "")
                    work = requireView().findViewById<EditText>(R.id.etWork).text.toString()
                    education = requireView().findViewById<TextView>(R.id.tvSelectEducation).text.toString()
                    wentToSchool = requireView().findViewById<EditText>(R.id.etWentSchool).text.toString()
                    about = requireView().findViewById<EditText>(R.id.etAbout).text.toString()
                    location = requireView().findViewById<TextView>(R.id.etLocation).text.toString()
                    zodiacSigns = requireView().findViewById<TextView>(R.id.tvSelectSign).text.toString()
                    // With no button checked, checkedRadioButtonId is -1, which falls to the empty
                    // string and fails isValid.
                    gender = when (requireView().findViewById<RadioGroup>(R.id.rgGender).checkedRadioButtonId) {
                        R.id.radioMale -> "male"
                        R.id.radioFemale -> "female"
                        R.id.radioOther -> "other"
                        else -> ""
                    }
                    // Nothing is sent unless every check in isValid passes; the failed checks are
                    // listed in one validation dialog.
                    if (isValid()) {
                        showAge = if (requireView().findViewById<SwitchCompat>(R.id.swAge).isChecked) {
                            "yes"
                        } else {
                            "no"
                        }
                        // Cleared so that no key from an earlier request, such as profile_image,
                        // goes out with the profile.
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
                        upValues["instagram_id"] = ""
                        upValues["instagram_link"] = ""
                        upValues["relationship_status"] = relationShipStatus
                        upValues["is_smoke"] = doYouSmoke
                        upValues["is_drink"] = doYouDrink
                        upValues["location"] = location
                        upValues["city"] = city
                        upValues["state"] = state
                        upValues["location_lat"] = latitude.toString()
                        upValues["location_long"] = longitude.toString()
                        upValues["sign"] = zodiacSigns
                        upValues["show_age"] = showAge
                        // Sent as an empty string when no interest has an id.
                        upValues["interested_in"] = getInterestJsonString()
                        // The request type "edit-profile" is passed back to initUpdateData, which
                        // then updates the session user and opens UserProfile.
                        checkPreUpdateData("edit-profile")
                        updateDataViewModel!!.updateData(
                            upValues,
                            getAppSession()!!, getUtilities()!!, "edit-profile"
                        )

                    } else {
                        // When validation fails, the listener is attached again and nothing else
                        // changes. The dialog from isValid tells the user what is missing.
                        requireView().findViewById<TextView>(R.id.cvButton).setOnClickListener(this)
                    }
                }
                v === requireView().findViewById<TextView>(R.id.tvUserMobileNumber) -> {
                    // Opens the mobile-number sheet, prefilled with any saved number.
                    showBottomSheetDialog()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun isValid(): Boolean {
        // Every check runs, so all missing answers are gathered into one list instead of stopping
        // at the first. Ten values are required: images, first and last name, email, age, gender,
        // smoking, drinking, location and sign.
        var isValid = true
        val validations = arrayListOf<String>()
        if (TextUtils.isEmpty(tempImage)) {
            validations.add(resources.getString(R.string.image_required))
            isValid = false
        }
        if (TextUtils.isEmpty(firstName)) {
            validations.add(resources.getString(R.string.firstname))
            isValid = false
        }
        if (TextUtils.isEmpty(lastName)) {
            validations.add(resources.getString(R.string.last_name))
            isValid = false
        }
        if (TextUtils.isEmpty(email)) {
            validations.add(resources.getString(R.string.email_address))
            isValid = false
        }
        if (TextUtils.isEmpty(age)) {
            validations.add(resources.getString(R.string.select_age))
            isValid = false
        }
        if (TextUtils.isEmpty(gender)) {
            validations.add(resources.getString(R.string.gender_req_description))
            isValid = false
        }
        if (TextUtils.isEmpty(doYouSmoke)) {
            validations.add(resources.getString(R.string.do_you_smoke))
            isValid = false
        }
        if (TextUtils.isEmpty(doYouDrink)) {
            validations.add(resources.getString(R.string.do_you_drink))
            isValid = false
        }
        if (TextUtils.isEmpty(location)) {
            validations.add(resources.getString(R.string.enter_squad_location))
            isValid = false
        }
        if (TextUtils.isEmpty(zodiacSigns)) {
            validations.add(resources.getString(R.string.what_is_your_astronomical_sign))
            isValid = false
        }
        // The dialog appears only when at least one check failed and lists every collected
        // message.
        if (!isValid) dialogValidation(
            activity!!,
            resources.getString(R.string.validation_title),
            resources.getString(R.string.validation_sub_title), validations
        )
        return isValid
    }

    private fun showBottomSheetDialog(activity: Activity, type: String) {
        try {
            // Each known type builds a fresh sheet and replaces bottomSheetDialog. An unknown type
            // builds nothing, and the show below then uses whatever the field holds, throwing into
            // the catch when it is null.
            when (type) {
                "education" -> {
                    bottomSheetDialog = BottomSheetDialog(activity, R.style.SheetDialog)
                    val sheetView = activity.layoutInflater.inflate(R.layout.bottom_sheet_list, null)
                    val llParent = sheetView.findViewById<LinearLayout>(R.id.llParent)
                    val tvHeading = sheetView.findViewById<TextView>(R.id.tvHeading)
                    tvHeading.text = getString(R.string.select_education)
                    // The education choices come from the session's stored urls. If that data is
                    // absent, the !! throws and the catch prints it, so no sheet opens.
                    val educationList =
                        appSession!!.urls!!.education!!
                    for (item in educationList) {
                        val tv = TextView(activity)
                        // Each row gets the horizontal margin on the left, right and bottom and
                        // dp8 on top, the same as the age and sign rows.
                        tv.setPadding(
                            activity.resources.getDimensionPixelOffset(R.dimen.activity_horizontal_margin),
                            activity.resources.getDimensionPixelOffset(R.dimen.dp8),
                            activity.resources.getDimensionPixelOffset(
                                R.dimen.activity_horizontal_margin
                            ),
                            activity.resources.getDimensionPixelOffset(
                                R.dimen.activity_horizontal_margin
                            )
                        )
                        tv.text = item.content
                        tv.textSize = 16f
                        tv.gravity = Gravity.CENTER
                        tv.setTextColor(activity.resources.getColor(R.color.text_color_secondary))
                        llParent.addView(tv)
                        // Choosing an item dismisses the sheet, shows the text, stores it in
                        // education and refreshes the save button's alpha. The age and sign rows
                        // only set their views, which save reads later.
                        tv.setOnClickListener(View.OnClickListener {
                            bottomSheetDialog!!.dismiss()
                            view!!.findViewById<TextView>(R.id.tvSelectEducation).text = item.content
                            education = item.content!!
                            setFormButton()
                        })
                    }
                    bottomSheetDialog!!.setContentView(sheetView)
                }
                "age" -> {
                    bottomSheetDialog = BottomSheetDialog(activity, R.style.SheetDialog)
                    val sheetView = activity.layoutInflater.inflate(R.layout.bottom_sheet_list, null)
                    val tvHeading = sheetView.findViewById<TextView>(R.id.tvHeading)
                    tvHeading.text = getString(R.string.select_age)
                    val llParent = sheetView.findViewById<LinearLayout>(R.id.llParent)
                    // Uses ageList, built in initView, so the labels keep the " Years" suffix that
                    // save strips.
                    for (item in ageList) {
                        val tv = TextView(activity)
                        tv.setPadding(
                            activity.resources.getDimensionPixelOffset(R.dimen.activity_horizontal_margin),
                            activity.resources.getDimensionPixelOffset(R.dimen.dp8),
                            activity.resources.getDimensionPixelOffset(
                                R.dimen.activity_horizontal_margin
                            ),
                            activity.resources.getDimensionPixelOffset(
                                R.dimen.activity_horizontal_margin
                            )
                        )
                        tv.text = item
                        tv.textSize = 16f
                        tv.gravity = Gravity.CENTER
                        tv.setTextColor(activity.resources.getColor(R.color.text_color_secondary))
                        llParent.addView(tv)
                        tv.setOnClickListener(View.OnClickListener {
                            bottomSheetDialog!!.dismiss()
                            view!!.findViewById<TextView>(R.id.tvSelectAge).text = item
                            setFormButton()
                        })
                    }
                    bottomSheetDialog!!.setContentView(sheetView)
                }
                "sign" -> {
                    bottomSheetDialog = BottomSheetDialog(activity, R.style.SheetDialog)
                    val sheetView = activity.layoutInflater.inflate(R.layout.bottom_sheet_list, null)
                    val llParent = sheetView.findViewById<LinearLayout>(R.id.llParent)
                    val tvHeading = sheetView.findViewById<TextView>(R.id.tvHeading)
                    tvHeading.text = getString(R.string.select_sign)
                    // Signs come from a string-array resource. The chosen text is later sent as
                    // sign and matched by nothing else.
                    val signList = activity.resources.getStringArray(R.array.zodiac_signs)
                    for (item in signList!!) {
                        val tv = TextView(activity)
                        tv.setPadding(
                            activity.resources.getDimensionPixelOffset(R.dimen.activity_horizontal_margin),
                            activity.resources.getDimensionPixelOffset(R.dimen.dp8),
                            activity.resources.getDimensionPixelOffset(
                                R.dimen.activity_horizontal_margin
                            ),
                            activity.resources.getDimensionPixelOffset(
                                R.dimen.activity_horizontal_margin
                            )
                        )
                        tv.text = item
                        tv.textSize = 16f
                        tv.gravity = Gravity.CENTER
                        tv.setTextColor(activity.resources.getColor(R.color.text_color_secondary))
                        llParent.addView(tv)
                        tv.setOnClickListener(View.OnClickListener {
                            bottomSheetDialog!!.dismiss()
                            view!!.findViewById<TextView>(R.id.tvSelectSign).text = item
                            setFormButton()
                        })
                    }
                    bottomSheetDialog!!.setContentView(sheetView)
                }
                "instagram" -> {
                    // Rebuilds instagramImageList from the session before the adapter is made. The
                    // heading shows the count, for example "(12)" for twelve posts.
                    getInstagramList()
                    bottomSheetDialog = BottomSheetDialog(activity, R.style.SheetDialog)
                    val sheetView = activity.layoutInflater.inflate(R.layout.bottom_sheet_rv, null)
                    val rvList = sheetView.findViewById<RecyclerView>(R.id.rvList)
                    val tvHeading = sheetView.findViewById<TextView>(R.id.tvHeadingUp)
                    tvHeading.text = getString(R.string.instagram_images) + " (" + instagramImageList.size + ")"
                    val showImageAdapter = ShowImageAdapter(
                        activity,
                        instagramImageList,
                        ""
                    )
                    // Four columns of post images.
                    rvList.layoutManager = GridLayoutManager(activity, 4)
                    rvList.isNestedScrollingEnabled = true
                    showImageAdapter.setOnClickCallback(object : OnClickListenerApp.OnClickCallback {
                        override fun onClicked(view: View?, position: Int) {
                            // The tapped post's image URL goes to getImageFromFB. That method
                            // dismisses the progress dialog shown here once the download ends or
                            // fails.
                            getImageFromFB((showImageAdapter.list[position] as UtilityDTO).image)
                            bottomSheetDialog!!.dismiss()
                            dialogProgress(activity).show()
                        }
                    })
                    rvList.adapter = showImageAdapter
                    bottomSheetDialog!!.setContentView(sheetView)
                }
            }
            // The dismiss listener clears the field, so the next sheet starts from null.
            bottomSheetDialog!!.show()
            bottomSheetDialog!!.setOnDismissListener { bottomSheetDialog = null }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    @Throws(JSONException::class)
    private fun getImageJsonString(): String {
        // Example: slot images "a.jpg", "", "b.jpg", "", "" give
        // [{"image":"a.jpg"},{"image":"b.jpg"}]. Five empty slots give an empty string, which
        // isValid reports as a missing image.
        val jsonArray = JSONArray()
        for (item in imageList) {
            if (item.image.isNotEmpty()) {
                val photoJSON = JSONObject()
                photoJSON.put("image", item.image)
                jsonArray.put(photoJSON)
            }
        }
        return if (jsonArray.length() == 0) {
            ""
        } else {
            jsonArray.toString()
        }
    }

    @Throws(JSONException::class)
    private fun getInterestJsonString(): String {
        // Interests without an id are dropped, and each kept one becomes an object with _id and
        // name. An empty result is returned as an empty string, not "[]".
        val jsonArray = JSONArray()
        for (item in interestedInList) {
            if (item.id.isNotEmpty()) {
                val interestJSON = JSONObject()
                interestJSON.put("_id", item.id)
                interestJSON.put("name", item.name)
                jsonArray.put(interestJSON)
            }
        }
        return if (jsonArray.length() == 0) {
            ""
        } else {
            jsonArray.toString()
        }
    }

    internal fun openInstaImage() {
        try {
            // Marks the next crop result as a social-media picture, so it is uploaded without
            // compression.
            isSocialMediaImage = true
            val perms =
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                )
            // Request codes in the same order as the permissions above.
            val permsRequestCode = arrayOf(BaseInterface.READ_EXTERNAL_STORAGE, BaseInterface.WRITE_EXTERNAL_STORAGE, BaseInterface.CAMERA_PERMISSION)
            isFromImage = false
            // If any permission is still missing, the call ends here and the sheet is not shown.
            if (!checkPermission(perms, permsRequestCode)) {
                return
            }
            showBottomSheetDialog(activity!!, "instagram")
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun setImageAdapter() {
        try {
            ChipsLayoutManager.newBuilder(context)
                .setChildGravity(Gravity.TOP)
                .setScrollingEnabled(true)
                .setGravityResolver { Gravity.CENTER }
                .build()
            // Three columns. Each call builds a new AddImageAdapter over the same imageList, so
            // later edits to the list must be followed by a notify on imageAdapter.
            val layoutManager: GridLayoutManager = GridLayoutManager(context, 3)
            imageAdapter = AddImageAdapter(activity!!, imageList)
            imageAdapter!!.setOnClickCallback(onClickCallbackImage)
            view!!.findViewById<RecyclerView>(R.id.rvImages).layoutManager = layoutManager
            view!!.findViewById<RecyclerView>(R.id.rvImages).adapter = imageAdapter
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    internal fun resetImageList() {
        try {
            // The list changes only when it holds fewer than five slots: a trailing "add" slot is
            // replaced, otherwise one is appended, so the list ends with a placeholder. Example:
            // four slots ending in "uploaded" grow to five. With five slots the adapter is only
            // refreshed.
            if (selectedImagePosition <= imageList.size && imageList.size < 5) {
                if (imageList[imageList.lastIndex].type == "add") {
                    imageList.removeAt(imageList.lastIndex)
                }
                val bean = UtilityDTO()
                bean.image = ""
                bean.type = "add"
                imageList.add(bean)
            }
            imageAdapter!!.notifyDataSetChanged()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            // The grid is refreshed even when the list edit fails.
            imageAdapter!!.notifyDataSetChanged()
        }
    }

    override fun initUpdateData() {
        try {
            // One observer serves every request type sent through updateDataViewModel.
            // onPostUpdateData runs first, so the progress dialog closes whatever the outcome.
            updateDataViewModel!!.successData.observe(this, Observer<LiveDataResult> {
                onPostUpdateData(it.requestType)
                if (it.isSuccess) {
                    //success
                    if (it.requestType == "upload-image") {
                        // Example: with two images, the upload fills slot 2, marks it "uploaded",
                        // and moves profileImageCount and selectedImagePosition to 3.
                        imageList[selectedImagePosition].image = it.result.fileName
                        imageList[selectedImagePosition].type = "uploaded"
                        resetImageList()
                        profileImageCount++
                        selectedImagePosition = profileImageCount
                    } else if (it.requestType == "add-social") {
                        // When the first response parameter is "disconnect", the three Instagram
                        // fields are cleared both here and in the session user. Otherwise the
                        // values the Instagram handler set are stored.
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
                            user.instagramId = instagramId
                            user.instagramToken = instagramToken
                            user.instagramPost = instagramPost

                            appSession!!.user = user
                            // Reopens the picture sheet for a link that was started from an image
                            // slot.
                            if (isFromImage)
                                openInstaImage()

                            view!!.findViewById<TextView>(R.id.tvConnectSocial).text = getString(R.string.disconnect_instagram)
                        }
                        // The listener is attached again in both cases, and again in the error
                        // branch below.
                        view!!.findViewById<TextView>(R.id.tvConnectSocial).setOnClickListener(this)
                    } else if (it.requestType == "update-mobile-number") {
                        // Closes the mobile sheet, which must still be the one held in
                        // bottomSheetDialog, and stores the verified number in the session user.
                        bottomSheetDialog!!.dismiss()
                        var user = appSession!!.user!!
                        user.mobileNumber = mobileNumberNew!!
                        appSession!!.user = user
                        view!!.findViewById<TextView>(R.id.tvUserMobileNumber).text = "Change Mobile Number"
                        (activity as MainActivity).showSnackBar(it.result.message)
                    } else {
                        // Any other successful type is treated as the edit-profile save. The
                        // session user is rebuilt from the fields read at save time, keeping only
                        // slots with an image and interests with an id.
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

                        // The token is taken from the response's UserDTO and replaces the one that
                        // was sent.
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
                        // UserProfile is added above this fragment with this fragment as its
                        // target under 9090.
                        fragment = UserProfile()
                        fragment!!.setTargetFragment(this, 9090)
                        addFragmentWithoutRemove(R.id.container, fragment!!, "UserProfile")
                    }
                } else {
                    //error
                    if (it.requestType == "upload-image") {
                        // The failed slot becomes an "add" placeholder again, holding whatever
                        // fileName the failed result carries, and only that item is redrawn.
                        imageList[selectedImagePosition].image = it.result.fileName
                        imageList[selectedImagePosition].type = "add"
                        imageAdapter!!.notifyItemChanged(selectedImagePosition)
                    }
                    if (it.requestType == "add-social")
                        view!!.findViewById<TextView>(R.id.tvConnectSocial).setOnClickListener(this)
                    // errorType picks the message. 400 and -1 show the server's own message, the
                    // named kinds show fixed strings, and any other value shows no dialog.
                    when (it.errorType) {
                        BaseInterface.NETWORK_ERROR -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.network_error))
                        BaseInterface.USER_INFO_MISSING -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                        BaseInterface.BASE_URL_MISSING -> {
                            // refresh the base URL before reporting the server error
                            BaseUrlTask(activity!!).getData()
                            dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                        }
                        400 -> dialogOK(activity!!, resources.getString(R.string.whoops), it.result.message)
                        BaseInterface.SERVER_ERROR -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                        -1 -> dialogOK(activity!!, resources.getString(R.string.whoops), it.result.message)

                    }
                    // A failed number update returns the sheet to number entry: the number field
                    // is shown, and the OTP field and its link are hidden.
                    if (it.requestType == "update-mobile-number") {
                        setMobileNumberType = 0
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
        // Each request type shows the same progress dialog. onPostUpdateData dismisses it when the
        // observer fires.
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
            // The fragment that opened this screen as its target, with a non-zero request code,
            // receives RESULT_OK with an empty Intent. Its onActivityResult therefore runs when
            // this screen closes.
            if (targetFragment != null && targetRequestCode != 0)
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun getInstagramList() {
        try {
            // instagramPost is a JSON array of posts, each needing standard_url and thumbnail_url.
            // With no stored posts the list keeps its earlier contents, and a malformed entry
            // stops the loop with the earlier posts already added.
            if (appSession!!.user!!.instagramPost.isNotEmpty() && appSession!!.user!!.instagramPost != "") {
                instagramImageList.clear()
                val array = JSONArray(appSession!!.user!!.instagramPost)
                for (j in 0 until array.length())
                {
                    val post: JSONObject = array.getJSONObject(j)
                    val utilityDTO = UtilityDTO()
                    utilityDTO.image = post.getString("standard_url")
                    utilityDTO.thumbnail = post.getString("thumbnail_url")
                    instagramImageList.add(utilityDTO)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
            when {
                // Results other than RESULT_OK end here, before the header refresh or the Facebook
                // callbackManager sees them.
                activity == null || resultCode != Activity.RESULT_OK -> return
            }
            // Returning from another activity or child screen restores the header and the save
            // button's listener.
            initHeader()

            requireView().findViewById<TextView>(R.id.cvButton).setOnClickListener(this)
            // Every OK result is passed on so the Facebook login callback can fire.
            // callbackManager ignores request codes that are not its own.
            callbackManager.onActivityResult(requestCode, resultCode, data)
            if (requestCode == BaseInterface.CROP && resultCode == Activity.RESULT_OK) {
                try {
                    when {
                        // The crop output is looked for in this order: cropPicturePath, the
                        // session's cropImagePath, picturePath, then the session's filePath. The
                        // first one that names an existing file wins; if none does, a toast is
                        // shown and nothing is uploaded.
                        TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath).isFile -> {
                            cropPicturePath = getAppSession()!!.cropImagePath
                        }
                    }
                    when {
                        TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath).isFile -> {
                            cropPicturePath = picturePath
                        }
                    }
                    when {
                        TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath).isFile -> {
                            cropPicturePath = getAppSession()!!.filePath
                        }
                    }
                    when {
                        TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath).isFile -> {
                            Toast.makeText(
                                activity!!,
                                    resources.getString(R.string.crop_action_error),
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }
                    }
                    // The compressed copy goes into a new file under /Squads/Compress, named
                    // COMPRESS_ plus the day, month abbreviation, year, an underscore and the time
                    // to the second.
                    val formatter: SimpleDateFormat =
                            SimpleDateFormat("ddMMMyyyy_HHmmss", Locale.US)
                    val now = Date()
                    val photoFName = "COMPRESS_" + formatter.format(now) + ".jpg"
                    val newFile = getUtilities()!!.getNewFile("/Squads/Compress", photoFName)
                    FileProvider.getUriForFile(
                        activity!!,
                            activity!!.packageName + ".provider",
                        newFile
                    )
                    val filePath = newFile.path

                    // A Facebook or Instagram picture (isSocialMediaImage) skips compression and
                    // uploads the original picture path, not the cropped file.
                    val compressImagePath =
                            if (!isSocialMediaImage) com.it.squads.util.ImageCompression().compressImage(
                                    cropPicturePath,
                                filePath
                            ) else picturePath

                    // The slot shows the local path as "uploading" straight away. The upload-image
                    // response in initUpdateData then sets the server fileName and "uploaded", or
                    // turns the slot back into "add".
                    imageList[selectedImagePosition].image = compressImagePath!!
                    imageList[selectedImagePosition].type = "uploading"
                    // Only type and profile_image are sent for an upload.
                    upValues.clear()
                    upValues["type"] = "user"
                    upValues["profile_image"] = compressImagePath
                    updateDataViewModel!!.updateData(
                            upValues, getAppSession()!!, getUtilities()!!, "upload-image"
                    )
                    imageAdapter!!.notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(
                        activity!!,
                            resources.getString(R.string.crop_action_error),
                        Toast.LENGTH_LONG
                    )
                            .show()
                }
            } else if (requestCode == BaseInterface.GALLERY && resultCode == Activity.RESULT_OK) {
                // A gallery result without a data URI is dropped without a message.
                if (data == null) return
                try {
                    if (data.data == null) return

                    var selectedImageUri = data.data
                    if (selectedImageUri != null) {
                        // Resolves the picked URI to a file path, falling back to the URI's own
                        // path. The path is kept in the session so the crop fallback chain can
                        // find it later.
                        picturePath = getUtilities()!!.getAbsolutePath(selectedImageUri)

                        if (TextUtils.isEmpty(picturePath)) {
                            picturePath = selectedImageUri.path!!
                        }

                        getAppSession()!!.filePath = picturePath

                        val projection = arrayOf(MediaStore.Images.Media._ID)

                        // Looks up the MediaStore _ID for that path to rebuild a content URI for
                        // the crop. When no row matches, the picked URI is cropped as it is.
                        val cursor = activity!!.contentResolver.query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection, MediaStore.Images.Media.DATA + "=? ",
                            arrayOf(picturePath),
                            null
                        )
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                val columnIndex =
                                    cursor.getColumnIndex(MediaStore.Images.Media._ID)
                                val imageId = cursor.getInt(columnIndex)
                                selectedImageUri = Uri.parse(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + imageId
                                )
                                cropPicturePath = selectedImageUri!!.path!!
                            }
                        }
                        if (dialogProgress(activity!!).isShowing) {
                            dialogProgress(activity!!).show()
                        }
                        cursor!!.close()

                        // The cropped result comes back under BaseInterface.CROP to the crop
                        // branch above.
                        performCrop(activity!!, selectedImageUri, "crop")
                    } else {
                        Toast.makeText(
                            activity!!,
                                resources.getString(R.string.gallery_pick_error),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(
                        activity!!,
                        resources.getString(R.string.gallery_pick_error),
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            } else if (requestCode == BaseInterface.CAMERA && resultCode == Activity.RESULT_OK) {
                try {
                    when {
                        // An empty picturePath falls back to the path kept in the session.
                        TextUtils.isEmpty(picturePath) -> {
                            picturePath = getAppSession()!!.filePath
                        }
                    }
                    when {
                        !TextUtils.isEmpty(picturePath) -> {
                            // The photo file is shared through the app's FileProvider authority,
                            // the package name plus ".provider", so the crop activity can read it.
                            val photoURI: Uri = FileProvider.getUriForFile(
                            activity!!,
                                activity!!.packageName + ".provider",
                            File(picturePath)
                            )
                            cropPicturePath = photoURI.path!!
                            performCrop(activity!!, photoURI, "crop")
                        }
                        else -> {
                            Toast.makeText(
                                activity!!,
                                resources.getString(R.string.camera_capture_error),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(
                        activity!!,
                        resources.getString(R.string.camera_capture_error),
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            } else if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    val place = Autocomplete.getPlaceFromIntent(data!!)
                    val components = place.addressComponents!!
                    val addressComponents = components.asList()
                    // Example: components whose types include locality,
                    // administrative_area_level_1 and country fill city, state and country. A kind
                    // that is missing leaves the earlier value of that field in place.
                    for (addressComponent in addressComponents) {
                        if (addressComponent.types.contains("locality")) {
                            city = addressComponent.name
                        }
                        if (addressComponent.types
                                .contains("administrative_area_level_1")
                        ) {
                            state = addressComponent.name
                        }
                        if (addressComponent.types.contains("country")) {
                            country = addressComponent.name
                        }
                    }
                    // Coordinates come from the place itself, not from geocoding the address.
                    latitude = place.latLng!!.latitude
                    longitude = place.latLng!!.longitude
                    // location is rebuilt as "city, state, country" from those three fields. Save
                    // later reads it back from etLocation.
                    location = "$city, $state, $country"
                    requireView().findViewById<TextView>(R.id.etLocation)
                            .setText(Utilities.upperCaseFirst(location))
                } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                    val status = Autocomplete.getStatusFromIntent(data!!)
                }
            } else if (requestCode == 9090 && data?.getStringExtra("json_data") != null) {
                // Only AddInterest answers 9090 with "json_data"; Filter and UserProfile do not.
                interestedInList = Gson().fromJson(data.getStringExtra("json_data"), object : TypeToken<ArrayList<UtilityDTO>>() {}.type)
                // The chip text is rebuilt from the returned list, joined by ", ".
                requireView().findViewById<TextView>(R.id.tvSelectInterest).text = interestedInList.joinToString(", ") { it.name }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getCurrentLocation(updateAddress: Boolean = false) {
        // The first call needs both location permissions. Without them it returns and leaves the
        // coordinates as they were, and a later call asks again.
        if (gps == null) {
            if (!checkPermission(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        arrayOf(BaseInterface.LOCATION_PERMISSION, BaseInterface.LOCATION_PERMISSION)
                )
            ) {
                return
            }
            gps = GPSTracker(activity!!)
        }
        // A GPS fix with both coordinates non-zero is kept and, when updateAddress is true, turned
        // into an address. A zero coordinate falls back to the session's coordinates, which
        // getLastLocation replaces when it returns both non-zero. Without a provider, only the
        // getLastLocation fallback applies.
        if (gps!!.canGetLocation()) {
            latitude = gps!!.latitude
            longitude = gps!!.longitude
            when {
                latitude == 0.0 || longitude == 0.0 -> {
                    latitude = getAppSession()!!.user!!.latitude
                    longitude = getAppSession()!!.user!!.longitude
                    val lastLocation = getLastLocation(latitude, longitude)
                    when {
                        lastLocation.latitude != 0.0 && lastLocation.longitude != 0.0 -> {
                            latitude = lastLocation.latitude
                            longitude = lastLocation.longitude
                        }
                    }
                }
                else -> {
                    when {
                        updateAddress -> {
                            searchLocationByLatLong()
                        }
                    }
                }
            }
        } else {
            val lastLocation = getLastLocation(latitude, longitude)
            when {
                lastLocation.latitude != 0.0 && lastLocation.longitude != 0.0 -> {
                    latitude = lastLocation.latitude
                    longitude = lastLocation.longitude
                }
            }
        }
    }

    private fun searchLocationByLatLong() {
        try {
            try {
                // Asks for one result. If there is none, the view and the fields stay unchanged.
                val address: List<Address>? = geocode!!.getFromLocation(latitude, longitude, 1)
                when {
                    address == null || address.isEmpty() -> {
                    }
                    else -> {
                        // The address line is shown first, then replaced by "city, state,
                        // country". City, state, country and both coordinates take the geocoder's
                        // values; the location field is not touched here.
                        requireView().findViewById<TextView>(R.id.etLocation)
                                .text = address[0].getAddressLine(0)
                        city = address[0].locality
                        state = address[0].adminArea
                        latitude = address[0].latitude
                        longitude = address[0].longitude
                        country = address[0].countryName

                        requireView().findViewById<TextView>(R.id.etLocation)
                                .text = "$city, $state, $country"
                    }
                }
            } catch (e: IOException) {
                // Geocoder lookups can fail with an IOException, for example without network. The
                // error is printed and the view stays as it was.
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showBottomSheetDialog() {
        bottomSheetDialog = BottomSheetDialog(activity!!, R.style.SheetDialog)
        val view = activity!!.layoutInflater.inflate(R.layout.bottom_sheet_mobile_check, null)
        var tvReport = view.findViewById<TextView>(R.id.tvReport)
        var tvCancel = view.findViewById<TextView>(R.id.tvCancel)
        // The sheet's views are stored in fields so the error branch of initUpdateData can switch
        // the sheet back to number entry.
        etReportUser = view.findViewById(R.id.etReportUser)
        etOTP = view.findViewById(R.id.etotp)
        tvMobileNumber = view.findViewById(R.id.tvMobileNumber)

        if (appSession!!.user!!.mobileNumber.isNotEmpty()) {
            // The saved number is prefilled and also becomes mobileNumberNew, which the later
            // update sends.
            mobileNumberNew = appSession!!.user!!.mobileNumber
            etReportUser!!.setText(mobileNumberNew)
        }

        // The confirm button is handled by MobileNumberClickListener, built with this fragment.
        tvReport.setOnClickListener(MobileNumberClickListener(this))
        tvCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Cancel resets the step and closes the sheet without sending anything.
                setMobileNumberType = 0

                bottomSheetDialog!!.dismiss()
            }
        })

        // Returns from the OTP step to number entry and clears any typed code.
        tvMobileNumber!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setMobileNumberType = 0

                etReportUser!!.visibility = View.VISIBLE
                etOTP!!.visibility = View.GONE
                tvMobileNumber!!.visibility = View.GONE

                etOTP!!.setText("")


            }
        })


        bottomSheetDialog!!.setContentView(view)
        bottomSheetDialog!!.show()
    }



    // Signs in with the phone credential and, on success, sends the new mobile number to the server
    internal fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        // The sign-in runs asynchronously. The server update starts only after Firebase accepts
        // the credential and uses mobileNumberNew, which must already be set.
        mAuth.signInWithCredential(credential).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                sendMobileNumberToServer(mobileNumberNew!!)


            } else {

                Toast.makeText(activity!!, "Invalid OTP", Toast.LENGTH_SHORT).show()
            }
        }
    }




    fun  sendMobileNumberToServer(phoneNumber: String)
    {
        // Cleared first so only the token and the new number are sent. The result is handled by
        // the update-mobile-number branch of initUpdateData.
        upValues.clear()
        upValues.put("token", appSession!!.user!!.token)
        upValues.put("mobile_number", phoneNumber)
        checkPreUpdateData("update-mobile-number")
        updateDataViewModel!!.updateData(upValues, appSession!!, utilities!!, "update-mobile-number")
    }

    internal fun initInstagram() {
        // Needs an attached activity; the !! throws when there is none.
        mInstagramApp = activity?.let {
            InstagramApp(
                    it, resources.getString(R.string.instagram_app_id),
                    resources.getString(R.string.instagram_app_secret),
                    resources.getString(R.string.instagram_redirect_url)
            )
        }!!
        // On success, the user info is fetched and delivered to handler, which sends the
        // add-social request.
        mInstagramApp.setListener(object : InstagramApp.OAuthAuthenticationListener {
            override fun onSuccess() {
                mInstagramApp.fetchUserInfo(handler, true)
            }

            override fun onFail(error: String) {
                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show()
            }
        })

        // The stored token is reset before authorize, so each connect runs a fresh login.
        mInstagramApp.resetAccessToken()
        mInstagramApp.authorize()

    }

    /**
     * The save button looks active only once age, sign and education are all chosen.
     */
    private fun setFormButton() {
        // Only the alpha changes. The button stays clickable, and isValid still decides whether
        // anything is sent.
        cvButton.alpha = if (tvSelectAge.text.isEmpty() || tvSelectSign.text.isEmpty() || tvSelectEducation.text.isEmpty()) 0.5f else 1f
    }

    /**
     * Downloads a Facebook or Instagram picture off the main thread into picturePath, then sends it
     * through the crop step (113), where isSocialMediaImage uploads it as it is.
     */
    fun getImageFromFB(imageUrl: String) {
        // The activity is captured before the thread starts, so the UI callbacks below do not read
        // the fragment's activity from the worker thread.
        val activity = activity!!
        Thread {
            try {
                // The name follows the DOWNLOAD_ plus day, month, year and time pattern, under
                // /Squads/Download.
                val file = getUtilities()!!.getNewFile("/Squads/Download", "DOWNLOAD_" + SimpleDateFormat("ddMMMyyyy_HHmmss", Locale.US).format(Date()) + ".jpg")
                // use closes both streams, even when the copy fails.
                URL(imageUrl).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                activity.runOnUiThread {
                    dialogProgress(activity).dismiss()
                    // The file becomes picturePath and the session filePath, which the crop branch
                    // of onActivityResult falls back to.
                    picturePath = file.path
                    getAppSession()!!.filePath = picturePath
                    performCrop(activity, FileProvider.getUriForFile(activity, activity.packageName + ".provider", file), "crop")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // On failure, the progress dialog shown by the Instagram sheet is closed and the
                // gallery error message is shown.
                activity.runOnUiThread {
                    dialogProgress(activity).dismiss()
                    Toast.makeText(activity, activity.getString(R.string.gallery_pick_error), Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
}
