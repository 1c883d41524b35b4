/*
 * Runs the welcome screen, which offers email login, account sign-up and Facebook login, and
 * animates its bottom area and a three-page pager into view. On the Facebook path,
 * facebookCallback fetches the user's profile, fills userDTO and calls login. login first makes
 * sure a device key is available, which may need the phone-state permission, then fills upValues
 * and sends them through UpdateDataViewModel. The observer registered in onCreate by
 * initUpdateData handles every result. Status "2" on a "user-login" turns into a "register"
 * request, and any result carrying a non-empty token stores the user in AppSession and opens
 * MainActivity.
 */
package com.it.squads.ui

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.firebase.iid.FirebaseInstanceId
import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.StartActivity
import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.data.updatedata.UpdateDataView
import com.it.squads.data.updatedata.UpdateDataViewModel
import com.it.squads.dialog.DialogEmailMobile
import com.it.squads.dto.UserDTO
import com.it.squads.pager.CirclePageIndicator
import com.it.squads.pager.ViewPagerCustomDuration
import com.it.squads.tasks.BaseUrlTask
import com.it.squads.tasks.LoadChatHistoryTask
import com.it.squads.util.AppSession
import com.it.squads.util.BaseInterface
import com.it.squads.util.Utilities

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * The fragment is its own click listener, page listener and UpdateDataView. userDTO, upValues,
 * deviceKey and fcmToken are shared by the Facebook callback, login(), the permission result and
 * the request observer.
 */
class Welcome
    : BaseFragment()
    , BaseInterface
    , View.OnClickListener
    , ViewPager.OnPageChangeListener
    , UpdateDataView {
    // The page indicator wired in initView reports to this fragment, but the scroll and select
    // events are ignored.
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageSelected(selectedPosition: Int) {}
    // Created in onAttach, which runs before initView registers facebookCallback on fbLoginButton.
    // onActivityResult forwards results here so the Facebook login outcome reaches that callback.
    private lateinit var callbackManager:CallbackManager
    // Assigned in onCreate. initUpdateData and login() dereference it with !!, so both depend on
    // onCreate having run first.
    override var updateDataViewModel: UpdateDataViewModel? = null
    // Request parameters, cleared and rebuilt from userDTO on every login() call.
    override val upValues = HashMap<String, String>()
    // Replaced with a fresh object on each Facebook profile response. login() reads its fields,
    // and the observer reads its email and password afterwards.
    var userDTO = UserDTO()
    // Stays empty until login() or a granted phone-state permission fills it from
    // utilities.deviceId. While it is empty, login() asks for the permission first.
    var deviceKey = ""
    private var deviceInfo = ""
    var appVersion = ""
    // Read from AppSession in onViewCreated and again on each Facebook tap, then copied into
    // userDTO.notificationKey.
    var fcmToken = ""
    // Holds the two delayed entry animations posted in initView. onDestroyView removes them so
    // they never run against a destroyed view.
    private val handler = android.os.Handler()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = arguments
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)
        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The ViewModel is scoped to this fragment, so initUpdateData on the next line can observe
        // its successData.
        updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
        initUpdateData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.welcome, container, false)
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)
        appSession = AppSession.getInstance(context!!)
        initHeader()
        initView()
        // Read after initView, so the Facebook tap handler refreshes it again before relying on
        // it.
        fcmToken = appSession!!.fcmToken
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // onAttach runs before onCreate and onViewCreated, so the SDK is initialised and
        // callbackManager exists by the time initView uses them.
        FacebookSdk.sdkInitialize(context)
        callbackManager = CallbackManager.Factory.create()
    }

    /**
     * -----------------------------------------------------
     * HEADER SECTION
     * -----------------------------------------------------
     */
    private fun initHeader() {
        // When the fragment is detached there is nothing to hide. Otherwise the host is cast to
        // StartActivity, which the header call depends on.
        if(activity == null) {
            return
        }
        (activity as StartActivity).setHeaderVisibility(View.GONE)
    }

    /**
     * -----------------------------------------------------
     * MAIN CONTENT SECTION
     * -----------------------------------------------------
     */
    private fun initView() {
        requireView().findViewById<TextView>(R.id.cvLogin).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.cvFacebook).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llSignUp).setOnClickListener(this)
        try {
            // Logs the signing key hash before the Facebook button is set up.
            getKeyHash()
            requireView().findViewById<TextView>(R.id.tvFacebook).setOnClickListener(this)
            requireView().findViewById<LoginButton>(R.id.fbLoginButton).registerCallback(callbackManager, facebookCallback)
            requireView().findViewById<LoginButton>(R.id.fbLoginButton).setReadPermissions(listOf("public_profile", "email"))
            val fbLogInButton = requireView().findViewById<LoginButton>(R.id.fbLoginButton)
            fbLogInButton.setFragment(this)
            // Blocks the calling thread for 300 ms before the animations are built.
            Thread.sleep(300)
            // Fades rlBottom from alpha 0 to 1 over 1000 ms. The listener uses view?, so a tick
            // after the view is gone does nothing.
            val fadeAnimator = ValueAnimator.ofFloat(0f, 1f)
            fadeAnimator.duration = 1000
            fadeAnimator.interpolator = LinearInterpolator()
            fadeAnimator.addUpdateListener { animation ->
                view?.findViewById<LinearLayout>(R.id.rlBottom)?.alpha = animation.animatedValue as Float
            }
            fadeAnimator.start()
            // Runs at 1000 + 400 = 1400 ms. It bounces and scales the Facebook card from 0 to 1
            // over 200 ms, then shows the title.
            handler.postDelayed({
                val animZoom = AnimationUtils.loadAnimation(activity!!, R.anim.bounce_little)
                requireView().findViewById<CardView>(R.id.cvFacebook).startAnimation(animZoom)
                val scaleAnimator = ValueAnimator.ofFloat(0f, 1f)
                scaleAnimator.duration = 200
                scaleAnimator.interpolator = LinearInterpolator()
                scaleAnimator.addUpdateListener { animation ->
                    if(view?.findViewById<CardView>(R.id.cvFacebook) != null) {
                        requireView().findViewById<CardView>(R.id.cvFacebook).scaleX = animation.animatedValue as Float
                        requireView().findViewById<CardView>(R.id.cvFacebook).scaleY = animation.animatedValue as Float
                    }
                }
                scaleAnimator.start()
                requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
            }, fadeAnimator.duration + 400)
            // Runs at 1000 + 300 = 1300 ms, which is 100 ms before the Facebook card block. It
            // bounces the login button and only then attaches the pager.
            handler.postDelayed({
                val animZoom = AnimationUtils.loadAnimation(activity!!, R.anim.bounce_little)
                requireView().findViewById<TextView>(R.id.cvLogin).startAnimation(animZoom)
                val scaleAnimator = ValueAnimator.ofFloat(0f, 1f)
                scaleAnimator.duration = 200
                scaleAnimator.interpolator = LinearInterpolator()
                scaleAnimator.addUpdateListener { animation ->
                    if (view?.findViewById<TextView>(R.id.cvLogin) != null) {
                        requireView().findViewById<TextView>(R.id.cvLogin).scaleX =
                            animation.animatedValue as Float
                        requireView().findViewById<TextView>(R.id.cvLogin).scaleY =
                            animation.animatedValue as Float
                    }
                }
                scaleAnimator.start()

                // Uses childFragmentManager, so the WelcomeFragment pages are nested inside this
                // fragment rather than the activity.
                requireView().findViewById<ViewPagerCustomDuration>(R.id.vwPager).adapter = PagerAdapter(childFragmentManager)
                requireView().findViewById<ViewPagerCustomDuration>(R.id.vwPager).setPageTransformer(true, PagerTransformer())
                requireView().findViewById<CirclePageIndicator>(R.id.pIndicator).setViewPager(requireView().findViewById<ViewPagerCustomDuration>(R.id.vwPager))
                requireView().findViewById<CirclePageIndicator>(R.id.pIndicator).setOnPageChangeListener(this)
            }, fadeAnimator.duration + 300)
        } catch(ex:Exception) {
            ex.printStackTrace()
        }
    }

    // On success the callback sends a Graph "me" request. Its response later fills userDTO and
    // calls login("user-login"). Cancel and error only show a toast.
    private val facebookCallback = object : FacebookCallback<LoginResult> {
        override fun onSuccess(loginResult: LoginResult) {
            try {
                // This lambda runs when the asynchronous Graph response arrives, after onSuccess
                // has already returned.
                val request = GraphRequest.newMeRequest(loginResult.accessToken) { jsonObject, _ ->
                    try {
                        if (jsonObject == null) {
                            Toast.makeText(activity!!, "User info is not getting!", Toast.LENGTH_LONG).show()
                        } else {
                            // optString returns "" for absent keys. For example, a user who
                            // withheld email gives userDTO.email = "", and the observer then asks
                            // for an email via DialogEmailMobile before registering.
                            val strEmail = jsonObject.optString("email")
                            val strId = jsonObject.optString("id")
                            val strName = jsonObject.optString("name")
                            val strFName = jsonObject.optString("first_name")
                            val strLName = jsonObject.optString("last_name")
                            val strURL = jsonObject.optJSONObject("picture").optJSONObject("data").optString("url")
                            // A fresh object, so nothing from an earlier attempt carries over. The
                            // password stays empty for social logins.
                            userDTO = UserDTO()
                            userDTO.socialKey = strId
                            userDTO.socialType = "facebook"
                            userDTO.email = strEmail
                            userDTO.name = strName
                            userDTO.password = ""
                            userDTO.firstName = strFName
                            userDTO.lastName = strLName
                            userDTO.deviceKey = deviceKey
                            userDTO.deviceType = "android"
                            userDTO.notificationKey = fcmToken
                            userDTO.appVersion = appVersion
                            // Always tries a login first. The observer decides whether a
                            // "register" request follows.
                            login("user-login")
                        }
                    } catch(ex:Exception) {
                        ex.printStackTrace()
                    }
                }
                val parameters = Bundle()
                // Names the profile fields the Graph response should contain.
                parameters.putString("fields", "id,name,first_name,last_name,link,email,picture")
                request.parameters = parameters
                request.executeAsync()
                // Logs out of the Facebook session right after queuing the request, which already
                // holds the access token given to newMeRequest.
                LoginManager.getInstance().logOut()
            } catch(ex:Exception) {
                ex.printStackTrace()
            }
        }
        override fun onCancel() {
            Toast.makeText(activity!!, "Login cancelled by user!", Toast.LENGTH_LONG).show()
        }
        override fun onError(ex: FacebookException) {
            Toast.makeText(activity!!, "Login unsuccessful!", Toast.LENGTH_LONG).show()
            ex.printStackTrace()
        }
    }

    /**
     * -----------------------------------------------------
     * CLICK CONTROL SECTION
     * -----------------------------------------------------
     */
    override fun onClick(v: View) {
        try {
            // Removes the listener first so repeated taps can't open screens twice. The Facebook
            // branches re-add it, and onActivityResult re-adds the listeners of cvLogin,
            // cvFacebook and llSignUp.
            v.setOnClickListener(null)
            // Each branch compares the tapped view with a fresh lookup of the same id.
            when(v) {
                requireView().findViewById<TextView>(R.id.cvLogin) -> {
                    fragment = LogIn()
                    bundle = Bundle()
                    bundle!!.putString("type", "welcome")
                    fragment!!.arguments = bundle
                    // Request code 9090 marks this fragment as target, so it can be notified
                    // through onActivityResult. The new screen is added on top without removing
                    // Welcome.
                    fragment!!.setTargetFragment(this, 9090)
                    addFragmentWithoutRemove(R.id.container, fragment!!, "LogIn")
                }
                requireView().findViewById<TextView>(R.id.tvFacebook) -> {
                    // Re-read on each tap because the token may have arrived since onViewCreated.
                    fcmToken = appSession!!.fcmToken
                    // Without a network, the user sees an error and the tap is re-enabled at once.
                    if(!utilities!!.isNetworkAvailable) {
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.network_error))
                        v.setOnClickListener(this)
                    } else {
                        // A missing token shows an error, then tries AppSession again and finally
                        // FirebaseInstanceId. A token found here is saved for the next tap. A null
                        // token throws on !! and is only logged.
                        if(TextUtils.isEmpty(fcmToken)) {
                            dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.notification_id_validation))
                            fcmToken = appSession!!.fcmToken
                            try {
                                if (TextUtils.isEmpty(fcmToken)) {
                                    fcmToken = FirebaseInstanceId.getInstance().token!!
                                    appSession!!.fcmToken = fcmToken
                                }
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                        } else if(appSession!!.urls == null || TextUtils.isEmpty(appSession!!.urls!!.baseUrl)) {
                            BaseUrlTask(activity!!).getData()
                            dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.check_connection))
                        } else {
                            // Clicks the LoginButton, which uses the permissions and callback set
                            // in initView. Its result returns through onActivityResult to
                            // callbackManager.
                            requireView().findViewById<LoginButton>(R.id.fbLoginButton).performClick()
                        }
                        v.setOnClickListener(this)
                    }
                }
                requireView().findViewById<LinearLayout>(R.id.llSignUp) -> {
                    fragment = CreateAccountOne()
                    bundle = Bundle()
                    bundle!!.putString("type", "welcome")
                    fragment!!.arguments = bundle
                    fragment!!.setTargetFragment(this, 9090)
                    addFragmentWithoutRemove(R.id.container, fragment!!, "CreateAccountOne")
                }
            }
        } catch(ex:Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * -----------------------------------------------------
     * REQUEST SECTION
     * -----------------------------------------------------
     */
    override fun initUpdateData() {
        try {
            // Registered once in onCreate. It handles the result of every updateData call for both
            // "user-login" and "register".
            val observer = Observer<LiveDataResult> { result ->
                onPostUpdateData(result.requestType)
                if(result.isSuccess) { //Success status
                    if(result.requestType == "user-login") {
                        // A successful login with no data ends silently.
                        if(result.result.data == null) {
                            return@Observer
                        } else {
                            val userDTOTmp = result.result.data as UserDTO
                            // Status "2" leads to a "register" request. It is sent at once when
                            // userDTO already has an email; otherwise it waits until
                            // DialogEmailMobile returns an email and invite code.
                            if(userDTOTmp.status == "2") {
                                if(userDTO.email.isNotEmpty()) {
                                    login("register")
                                } else {
                                    DialogEmailMobile(activity!!, object: DialogEmailMobile.EmailDialogListener {
                                        override fun onClickOk(email: String, code: String) {
                                            userDTO.email = email
                                            userDTO.inviteCode = code
                                            login("register")
                                        }
                                    }, "", "", userDTO.email).show()
                                }
                            } else if(userDTOTmp.token.isNotEmpty()) { //User information
                                appSession!!.user = userDTOTmp
                                appSession!!.loginId = userDTOTmp.email
                                appSession!!.password = userDTO.password
                                LoadChatHistoryTask(activity!!).getData()
                                val intent = Intent(activity, MainActivity::class.java)
                                // These flags start MainActivity in a new task and clear or reuse
                                // any existing copy. Finishing the current activity then removes
                                // the welcome screen from the back stack.
                                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                startActivity(intent)
                                activity!!.finish()
                            }
                        }
                    } else {
                        // Other request types, such as the "register" sent above, only check for a
                        // token and don't start LoadChatHistoryTask.
                        val userDTOTmp = result.result.data as UserDTO
                        if(userDTOTmp.token.isNotEmpty()) { //User information
                            appSession!!.user = userDTOTmp
                            appSession!!.loginId = userDTOTmp.email
                            appSession!!.password = userDTO.password
                            val intent = Intent(activity, MainActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            startActivity(intent)
                            activity!!.finish()
                        }
                    }
                } else {
                    // Error types -1 and 400 show the server's own message, and the BaseInterface
                    // constants map to fixed strings. BASE_URL_MISSING also refetches the base
                    // URL. Any other error type shows nothing.
                    if(result.errorType == -1) {
                        dialogOK(activity!!, resources.getString(R.string.whoops), result.result.message)
                    } else if(result.errorType == 400) {
                        dialogOK(activity!!, resources.getString(R.string.whoops), result.result.message)
                    } else if(result.errorType == BaseInterface.USER_INFO_MISSING) {
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                    } else if(result.errorType == BaseInterface.NETWORK_ERROR) {
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.network_error))
                    } else if(result.errorType == BaseInterface.SERVER_ERROR) {
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                    } else if(result.errorType == BaseInterface.BASE_URL_MISSING) {
                        BaseUrlTask(activity!!).getData()
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                    }
                }
            }
            // Observing with the fragment as lifecycle owner delivers results only while it is
            // started and removes the observer when it is destroyed.
            updateDataViewModel!!.successData.observe(this, observer)
        } catch(ex:Exception) {
            ex.printStackTrace()
        }
    }
    override fun checkPreUpdateData(requestType: String) {
        dialogProgress(activity!!).show()
        dialogProgress(activity!!).show()
    }
    override fun onPostUpdateData(requestType: String) {
        // Called from the observer for every result, which pairs it with checkPreUpdateData in
        // login().
        dialogProgress(activity!!).dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A null token removes every pending callback, so both delayed animation blocks are
        // cancelled.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Sends RESULT_OK with an empty Intent to whichever fragment targeted this one. Welcome's
        // own onActivityResult answers such a call by re-enabling its buttons.
        if(targetFragment != null && targetRequestCode != 0) {
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
        }
    }

    /**
     * -----------------------------------------------------
     * LISTENER
     * -----------------------------------------------------
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // PHONE_STATE is the request code passed to checkPermission in login().
        if(requestCode == BaseInterface.PHONE_STATE) {
            // An empty result, which can happen when the request is interrupted, is ignored.
            if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // If the permission is denied and no rationale may be shown, askForRational
                    // runs. If a rationale may be shown, nothing happens until the user taps
                    // again.
                    if(!shouldShowRequestPermissionRationale(permissions[0])) {
                        askForRational()
                    }
                } else {
                    deviceKey = utilities!!.deviceId
                    deviceInfo = utilities!!.deviceInfo.toString()
                    // Calls login() with its default "user-login", whatever request type first
                    // triggered the permission check.
                    login()
                }
            }
        }
    }

    /**
     * -----------------------------------------------------
     * ACTIVITY RESULT SECTION
     * -----------------------------------------------------
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
            // When detached, this returns early, so callbackManager never sees that result.
            if (activity == null) {
                return
            }
            // Restores the hidden header and the listeners removed in onClick. It then passes the
            // result to the Facebook SDK so facebookCallback runs.
            initHeader()
            requireView().findViewById<TextView>(R.id.cvLogin).setOnClickListener(this)
            requireView().findViewById<CardView>(R.id.cvFacebook).setOnClickListener(this)
            requireView().findViewById<LinearLayout>(R.id.llSignUp).setOnClickListener(this)
            callbackManager.onActivityResult(requestCode, resultCode, data)
        } catch(ex:Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * -----------------------------------------------------
     * VIEW PAGER SECTION
     * -----------------------------------------------------
     */
    override fun onPageScrollStateChanged(state: Int) {

    }

    // Supplies three pages, positions 0 to 2. Each is a new WelcomeFragment with its position as
    // an argument. The state adapter destroys pages that scroll away and rebuilds them through
    // getItem.
    inner class PagerAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {
        override fun getCount(): Int {
            return 3
        }

        override fun getItem(position: Int): Fragment {
            val bundle = Bundle()
            bundle.putInt("position", position)
            val fragment = WelcomeFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    // transformPage leaves every page untouched, so the pager keeps its default layout while
    // scrolling.
    inner class PagerTransformer : ViewPager.PageTransformer {
        override fun transformPage(page: View, position: Float) {}
    }

    /**
     * -----------------------------------------------------
     * FACEBOOK SECTION
     * -----------------------------------------------------
     */
    private fun getKeyHash() {
        // For each signing certificate, the SHA digest is Base64-encoded and logged under the
        // class name. Either failure is only printed.
        try {
            val info = activity!!.packageManager.getPackageInfo(activity!!.packageName, PackageManager.GET_SIGNATURES)
            for (signature in info.signatures) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                Log.i(javaClass.name, "YourKeyHash : " + Base64.encodeToString(md.digest(), Base64.DEFAULT))
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
    }

    /**
     * -----------------------------------------------------
     * OTHER FUNCTIONS
     * -----------------------------------------------------
     */
    fun login(requestType:String = "user-login") {
        // An empty deviceKey needs the phone-state permission. When checkPermission returns false,
        // login stops here and resumes from onRequestPermissionsResult.
        if (TextUtils.isEmpty(deviceKey) || deviceKey == "") {
            if (!checkPermission(arrayOf(Manifest.permission.READ_PHONE_STATE), arrayOf(BaseInterface.PHONE_STATE))) {
                return
            }
        }
        // Re-reads the device id and info on every call, even when deviceKey was already set.
        deviceKey = utilities!!.deviceId
        deviceInfo = utilities!!.deviceInfo.toString()
        userDTO.deviceKey = deviceKey
        userDTO.deviceInfo = deviceInfo
        // Rebuilt from userDTO each time. For example, a Facebook user without an email sends
        // "email" = "", "password" = "" and "social_type" = "facebook".
        upValues.clear()
        upValues["email"] = userDTO.email
        upValues["first_name"] = userDTO.firstName
        upValues["last_name"] = userDTO.lastName
        upValues["password"] = userDTO.password
        upValues["code"] = userDTO.inviteCode
        upValues["device_key"] = userDTO.deviceKey
        upValues["device_type"] = "android"
        upValues["notification_key"] = userDTO.notificationKey
        upValues["social_key"] = userDTO.socialKey
        upValues["social_type"] = userDTO.socialType
        upValues["device_info"] = userDTO.deviceInfo
        // Shows the progress dialog before the request. The observer closes it through
        // onPostUpdateData.
        checkPreUpdateData(requestType)
        // The result comes back through successData to the observer set up in initUpdateData,
        // keyed by requestType.
        updateDataViewModel!!.updateData(upValues, appSession!!, utilities!!, requestType)
    }
}
