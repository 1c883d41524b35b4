/*
 * Runs the first email sign-up screen, which also serves as the forgot-password screen and offers
 * Facebook sign-in. A tap on Next validates the email. It then either sends a forgot-password
 * request through UpdateDataViewModel, or packs the entered data into a UserDTO as JSON and pushes
 * CreateAccountTwo. Facebook sign-in fills a fresh UserDTO from the Graph profile and calls login,
 * which copies it into upValues and sends a user-login request. The successData observer
 * registered in onCreate receives the results. It hides the progress dialog, re-enables Next, and
 * routes by request type to a snackbar, registration, MainActivity or an error dialog.
 */
package com.it.squads.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.gson.Gson
import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.StartActivity
import com.it.squads.data.updatedata.UpdateDataView
import com.it.squads.data.updatedata.UpdateDataViewModel
import com.it.squads.dialog.DialogEmailMobile
import com.it.squads.dialog.DialogOK
import com.it.squads.dto.UserDTO
import com.it.squads.tasks.BaseUrlTask
import com.it.squads.util.AppController
import com.it.squads.util.AppSession
import com.it.squads.util.BaseInterface
import com.it.squads.util.ClickableSpanApp
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.Utilities

import io.socket.client.Socket

/**
 * The fragment is its own click listener and its own UpdateDataView; updateDataViewModel, upValues
 * and the pre/post hooks override members declared by its supertypes.
 */
class CreateAccountOne : BaseFragment(), BaseInterface, View.OnClickListener, UpdateDataView {

    /**
     * Created in onAttach and given to the Facebook LoginButton; onActivityResult forwards results
     * to it, so it must exist before any result arrives.
     */
    private var callbackManager: CallbackManager? = null
    private var mSocket: Socket? = null

    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * Request parameters shared by every request this screen sends; each sender clears it first so
     * keys from an earlier request, such as code, do not carry into the next.
     */
    override val upValues = HashMap<String, String>()
    private var email: String = ""
    private var inviteCode: String = ""
    /**
     * Read from Utilities in onViewCreated; login(url) re-reads it only when it is already
     * non-empty.
     */
    var deviceKey: String = ""
    private var deviceInfo: String = ""
    var appVersion: String = ""
    /**
     * Starts empty and is filled from AppSession when Facebook is tapped or when isValid runs,
     * then copied into userDTO.notificationKey.
     */
    var fcmToken: String = ""
    /**
     * The account being built: the email path fills this instance, while Facebook sign-in replaces
     * it with a new one, so values set earlier are not carried over.
     */
    var userDTO = UserDTO()
    /**
     * Set from the "type" argument; "forgot-password" switches the screen text and the Next
     * action, and any other value, including empty, keeps the sign-up flow.
     */
    private var mode = ""

    /**
     * Takes the socket from AppController on first use; when none exists it asks Utilities to
     * start the chat service and reports false rather than waiting.
     */
    private val isSocketConnected: Boolean
        get() {
            if (mSocket == null) {
                mSocket = (requireActivity().application as AppController).socket
            }
            if (mSocket != null) {
                return mSocket!!.connected()
            }

            Utilities.getInstance(requireActivity()).startChatService(true)
            return false
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = arguments
        mgr = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)

        // The view model must already be set here, because initUpdateData dereferences it to
        // observe successData; observing in onCreate registers the observer once per fragment
        // instance.
        initUpdateData()
        if (bundle != null) {
            if (bundle!!.containsKey("type")) {
                mode = bundle!!.getString("type")!!
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.create_account_one, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        appSession = AppSession.getInstance(requireContext())
        utilities = Utilities.getInstance(requireContext())
        initHeader()
        initView()
        // Device values are read once the view exists; login may read them again after the
        // phone-state permission is granted.
        deviceKey = utilities!!.deviceId
        deviceInfo = utilities!!.deviceInfo.toString()
        appVersion = utilities!!.appVersion
    }

    private fun initHeader() {
        // Returns quietly for a detached fragment; otherwise the cast expects the host to be
        // StartActivity.
        if (activity == null) {
            return
        }
        (activity as StartActivity).setHeaderVisibility(View.GONE)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The SDK and CallbackManager are prepared on attach, before onViewCreated registers
        // facebookCallback on the login button.
        FacebookSdk.sdkInitialize(context)
        callbackManager = CallbackManager.Factory.create()
    }

    private fun initView() {
        // Any failure while wiring the views is printed and swallowed, and the remaining wiring
        // steps are skipped.
        try {
            dialogProgress = dialogProgress(requireActivity())
            requireView().findViewById<TextView>(R.id.cvNext).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
            // Forgot-password mode reuses this layout: it hides Facebook, the invite code and the
            // "or" text, and relabels Next as Send.
            if (mode == "forgot-password") {
                requireView().findViewById<TextView>(R.id.tvHeading).text = getString(R.string.forgot_password)
                requireView().findViewById<TextView>(R.id.tvSubHeading).text = getString(R.string.forgot_password_sub_heading)
                requireView().findViewById<TextView>(R.id.cvNext).text = getString(R.string.send)
                requireView().findViewById<CardView>(R.id.cvFacebook).visibility = View.GONE
                requireView().findViewById<EditText>(R.id.etInviteCode).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvOr).visibility = View.GONE
                requireView().findViewById<View>(R.id.viewExtra).visibility = View.VISIBLE
            }
            requireView().findViewById<TextView>(R.id.tvFacebook).setOnClickListener(this)
            // Taps on tvFacebook are forwarded to this LoginButton by performClick, so the
            // callback and the public_profile and email permissions registered here apply to them.
            requireView().findViewById<LoginButton>(R.id.fbLoginButton).registerCallback(callbackManager, facebookCallback)
            requireView().findViewById<LoginButton>(R.id.fbLoginButton).setReadPermissions(listOf("public_profile", "email"))
            // Binding the button to this fragment routes the Facebook login result to this
            // fragment's onActivityResult.
            requireView().findViewById<LoginButton>(R.id.fbLoginButton).setFragment(this)
            // The keyboard's Next action on the email field acts as a tap on Next; other actions
            // return false so the default handling applies.
            requireView().findViewById<EditText>(R.id.retEmail).setOnEditorActionListener { v, actionId, event ->
                var handled = false
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    requireView().findViewById<TextView>(R.id.cvNext).performClick()
                    handled = true
                }
                handled
            }
            mgr!!.hideSoftInputFromWindow(requireView().windowToken, 0)

            setClickableLink()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onClick(view: View) {
        try {
            // The tapped view's listener is dropped first so repeated taps cannot send a second
            // request; a branch, the result observer or onActivityResult must re-attach it.
            view.setOnClickListener(null)
            when {
                view == requireView().findViewById<ImageView>(R.id.ivBack) -> requireActivity().onBackPressed()
                view === requireView().findViewById<TextView>(R.id.cvNext) -> {
                    email = requireView().findViewById<EditText>(R.id.retEmail).text.toString()
                    inviteCode = requireView().findViewById<EditText>(R.id.etInviteCode).text.toString()
                    // isValid checks the email just captured; on failure it has already shown the
                    // validation dialog, so only the listener is restored.
                    if (!isValid) {
                        requireView().findViewById<TextView>(R.id.cvNext).setOnClickListener(this)
                    } else {
                        // Only the email is sent here; on success the observer shows the server
                        // message and pops this screen.
                        if (mode == "forgot-password") {
                            upValues.clear()
                            upValues["email"] = email
                            checkPreUpdateData("forgot-password")
                            updateDataViewModel!!.updateData(upValues, appSession!!, utilities!!, "forgot-password")
                        } else {
                            // Email sign-up carries an empty social key. The DTO reaches
                            // CreateAccountTwo as JSON under json_data, with this fragment as
                            // target under request code 9090.
                            userDTO.socialType = "email"
                            userDTO.socialKey = ""
                            userDTO.email = email
                            userDTO.inviteCode = inviteCode
                            userDTO.deviceKey = deviceKey
                            userDTO.deviceType = "android"
                            userDTO.notificationKey = fcmToken
                            userDTO.appVersion = appVersion
                            fragment = CreateAccountTwo()
                            bundle = Bundle()
                            bundle!!.putString("json_data", Gson().toJson(userDTO))
                            fragment!!.setArguments(bundle)
                            fragment!!.setTargetFragment(this, 9090)
                            addFragmentWithoutRemove(R.id.container, fragment!!, "CreateAccountTwo")
                        }
                    }
                }
                view === requireView().findViewById<TextView>(R.id.tvFacebook) -> {
                    // The token is captured before Facebook login starts so facebookCallback can
                    // put it into the new UserDTO.
                    fcmToken = appSession!!.fcmToken
                    // Without a network an OK dialog replaces the Facebook login; both branches
                    // restore the listener right away.
                    if (!utilities!!.isNetworkAvailable) {
                        dialogOK(requireActivity(), resources.getString(R.string.whoops), resources.getString(R.string.network_error))
                        view.setOnClickListener(this)
                    } else {
                        requireView().findViewById<LoginButton>(R.id.fbLoginButton).performClick()
                        view.setOnClickListener(this)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun initUpdateData() {
        // Each result re-enables Next and dismisses the progress dialog before it is routed by
        // requestType: forgot-password, user-login, and in the last branch any other type, such as
        // the register request that login("register") sends.
        updateDataViewModel!!.successData.observe(this, Observer { result ->
            requireView().findViewById<TextView>(R.id.cvNext).setOnClickListener(this)
            onPostUpdateData(result.requestType)
            if (result.isSuccess) {
                if (result.requestType == "forgot-password") {
                    (requireActivity() as StartActivity).showSnackBar(result.result.message)
                    requireActivity().onBackPressed()
                } else if (result.requestType == "user-login") {
                    // A successful user-login without data ends here with no further action.
                    if (result.result.data == null) {
                        return@Observer
                    }
                    val dto = result.result.data as UserDTO
                    // Status "2" leads to registration; any other status signs the user in when a
                    // token is present.
                    if (dto.status == "2") {
                        // Register with the known email, or ask for email and invite code first.
                        if (userDTO.email.isNotEmpty()) {
                            login("register")
                        } else {
                            // The dialog is seeded with the current email, and its OK callback
                            // stores the email and invite code before sending the register
                            // request.
                            DialogEmailMobile(requireActivity(), object : DialogEmailMobile.EmailDialogListener {
                                override fun onClickOk(email: String, code: String) {
                                    userDTO.email = email
                                    userDTO.inviteCode = code
                                    login("register")
                                }
                            }, email = userDTO.email).show()
                        }
                    } else {
                        // Without a token nothing happens. With one, the user, login id and
                        // password are saved to AppSession, and MainActivity starts with CLEAR_TOP
                        // and NEW_TASK while this activity finishes.
                        if (dto.token.isNotEmpty()) {
                            appSession!!.user = dto
                            appSession!!.loginId = dto.email
                            // For Facebook users userDTO.password was set to an empty string, so
                            // that is what gets stored.
                            appSession!!.password = userDTO.password

                            val i = Intent(requireActivity(), MainActivity::class.java)
                            i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            startActivity(i)
                            requireActivity().finish()
                        }
                    }
                } else {
                    // Any other successful type, such as register, takes the same sign-in path as
                    // user-login, with the data cast directly to UserDTO.
                    val dto = result.result.data as UserDTO
                    if (dto.token.isNotEmpty()) {
                        appSession!!.user = dto
                        appSession!!.loginId = dto.email
                        appSession!!.password = userDTO.password

                        val i = Intent(requireActivity(), MainActivity::class.java)
                        i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        startActivity(i)
                        requireActivity().finish()
                    }
                }
            } else {
                // Error types not listed below fall through without a message; the progress dialog
                // has already been dismissed above.
                when (result.errorType) {
                    BaseInterface.NETWORK_ERROR -> dialogOK(requireActivity(), resources.getString(R.string.whoops), resources.getString(R.string.network_error))
                    BaseInterface.USER_INFO_MISSING -> dialogOK(requireActivity(), resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                    BaseInterface.BASE_URL_MISSING -> {
                        // A missing base URL starts BaseUrlTask before the server-error dialog is
                        // shown.
                        BaseUrlTask(requireActivity()).getData()
                        dialogOK(requireActivity(), resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                    }
                    BaseInterface.SERVER_ERROR -> dialogOK(requireActivity(), resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                    400 -> {
                        // When the server message contains "Reset Password", that phrase in the
                        // dialog becomes a link whose callback dismisses the dialog.
                        if (result.result.message.contains("Reset Password")) {
                            dialogOK(requireActivity(), resources.getString(R.string.whoops), result.result.message)
                            (dialogOK as DialogOK?)!!.setClickableLink("Reset Password", onClickCallback)
                        } else {
                            dialogOK(requireActivity(), resources.getString(R.string.whoops), result.result.message)
                        }
                    }
                    -1 -> dialogOK(requireActivity(), resources.getString(R.string.whoops), result.result.message)
                }
            }
        })
    }

    /**
     * Every request type shares one progress dialog; the requestType argument is not used.
     */
    override fun checkPreUpdateData(requestType: String) {
        dialogProgress!!.show()
    }

    override fun onPostUpdateData(requestType: String) {
        dialogProgress!!.dismiss()
    }

    private val isValid: Boolean
        get() {
            val errors = java.util.ArrayList<String>()
            var valid = true

            // As a side effect of validation, the FCM token is filled from the session if it is
            // still empty.
            if (TextUtils.isEmpty(fcmToken)) {
                fcmToken = appSession!!.fcmToken
            }

            // At most one email message is added: an empty field adds email_address, and a
            // non-empty address that checkEmail rejects adds email_invalid; the invite code is not
            // checked.
            if (TextUtils.isEmpty(email)) {
                errors.add(resources.getString(R.string.email_address))
                valid = false
            } else {
                if (!utilities!!.checkEmail(email)) {
                    errors.add(resources.getString(R.string.email_invalid))
                    valid = false
                }
            }

            if (!valid) {
                dialogValidation(requireActivity(), resources.getString(R.string.validation_title),
                        resources.getString(R.string.validation_sub_title), errors)
            }
            return valid
        }

    override fun onDestroy() {
        super.onDestroy()
        // On destroy, RESULT_OK with an empty Intent is passed to the fragment that set itself as
        // target, if any; a request code of 0 counts as no target.
        if (targetFragment != null && targetRequestCode != 0) {
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
        }
    }

    /**
     * A call written login() with no arguments resolves to this overload rather than login(url)
     * with its default. So Facebook sign-in and the permission callback send user-login without
     * the code key.
     */
    fun login() {
        // Without READ_PHONE_STATE this returns; onRequestPermissionsResult calls login() again
        // once the PHONE_STATE request is granted.
        if (!checkPermission(arrayOf(Manifest.permission.READ_PHONE_STATE),
                        arrayOf(BaseInterface.PHONE_STATE))) {
            return
        }
        deviceKey = utilities!!.deviceId
        deviceInfo = utilities!!.deviceInfo.toString()
        userDTO.deviceKey = deviceKey
        userDTO.deviceInfo = deviceInfo

        upValues.clear()
        upValues["email"] = userDTO.email
        upValues["password"] = userDTO.password
        upValues["first_name"] = userDTO.firstName
        upValues["last_name"] = userDTO.lastName
        upValues["device_key"] = userDTO.deviceKey
        upValues["device_type"] = "android"
        upValues["notification_key"] = userDTO.notificationKey
        upValues["device_info"] = userDTO.deviceInfo
        upValues["social_key"] = userDTO.socialKey
        upValues["social_type"] = userDTO.socialType
        checkPreUpdateData("user-login")
        updateDataViewModel!!.updateData(upValues, appSession!!, utilities!!, "user-login")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denial for which the system no longer offers a rationale leads to askForRational; any
        // other denial does nothing, and a grant refreshes the device values and retries login.
        if (requestCode == BaseInterface.PHONE_STATE && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (!shouldShowRequestPermissionRationale(permissions[0])) {
                    askForRational()
                }
            } else {
                deviceKey = utilities!!.deviceId
                deviceInfo = utilities!!.deviceInfo.toString()
                login()
            }
        }
    }

    /**
     * Besides forwarding Facebook results, this re-runs the header and view setup, which
     * re-attaches the click listeners that onClick removed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initHeader()
        initView()
        callbackManager!!.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Called with an explicit url, as in login("register") from the observer; this variant also
     * sends the invite code under code, and url returns as the result's requestType.
     */
    fun login(url: String = "user-login") {
        // If a device key is already known it is simply re-read; only when it is empty does the
        // phone-state permission check gate the request.
        if (!TextUtils.isEmpty(deviceKey) && deviceKey != "") {
            deviceKey = utilities!!.deviceId
            deviceInfo = utilities!!.deviceInfo.toString()
        } else if (!checkPermission(arrayOf(Manifest.permission.READ_PHONE_STATE),
                        arrayOf(BaseInterface.PHONE_STATE))) {
            return
        }
        userDTO.deviceKey = deviceKey
        userDTO.deviceInfo = deviceInfo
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
        checkPreUpdateData(url)
        updateDataViewModel!!.updateData(upValues, appSession!!, utilities!!, url)
    }

    /**
     * Builds the terms and privacy sentence from the tc_pp format string. It then finds each name
     * in that text and turns it into a bold link that opens TCPP with a title and a type.
     */
    private fun setClickableLink() {
        val tc = resources.getString(R.string.term_conditions)
        val pp = resources.getString(R.string.privacy_policy)

        val clickableSpanTC = object : ClickableSpanApp(ContextCompat.getColor(requireActivity(), R.color.text_color), true) {
            override fun onClick(widget: View) {
                bundle = Bundle()
                bundle!!.putString("title", tc)
                bundle!!.putString("type", "terms_condition")
                fragment = TCPP()
                fragment!!.setArguments(bundle)
                fragment!!.setTargetFragment(this@CreateAccountOne, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "TCPP")
            }
        }

        val clickableSpanPP = object : ClickableSpanApp(ContextCompat.getColor(requireActivity(), R.color.text_color), true) {
            override fun onClick(widget: View) {
                bundle = Bundle()
                bundle!!.putString("title", pp)
                bundle!!.putString("type", "privacy_policy")
                fragment = TCPP()
                fragment!!.setArguments(bundle)
                fragment!!.setTargetFragment(this@CreateAccountOne, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "TCPP")
            }
        }

        // Setting the movement method before the text makes the TextView keep its text as a
        // Spannable, which the cast below relies on.
        requireView().findViewById<TextView>(R.id.tvTCPP).movementMethod = LinkMovementMethod.getInstance()
        requireView().findViewById<TextView>(R.id.tvTCPP).text = String.format(resources.getString(R.string.tc_pp), tc, pp)
        // indexOf finds the first occurrence: if tc were 18 characters long and started at index
        // 25, the span would cover 25 to 43. A missing name gives -1, setSpan would then throw,
        // and initView's catch handles it.
        var startIndexTC = requireView().findViewById<TextView>(R.id.tvTCPP).text.toString().indexOf(tc)
        var endIndexTC = startIndexTC + tc.length
        val spanRequired = requireView().findViewById<TextView>(R.id.tvTCPP).text as Spannable
        spanRequired.setSpan(clickableSpanTC, startIndexTC, endIndexTC, 0)
        spanRequired.setSpan(StyleSpan(Typeface.BOLD), startIndexTC, endIndexTC, 0)

        startIndexTC = requireView().findViewById<TextView>(R.id.tvTCPP).text.toString().indexOf(pp)
        endIndexTC = startIndexTC + pp.length
        spanRequired.setSpan(clickableSpanPP, startIndexTC, endIndexTC, 0)
        spanRequired.setSpan(StyleSpan(Typeface.BOLD), startIndexTC, endIndexTC, 0)
        // A transparent highlight hides the press colour that LinkMovementMethod would otherwise
        // paint over a tapped link.
        requireView().findViewById<TextView>(R.id.tvTCPP).highlightColor = Color.TRANSPARENT
    }

    /**
     * Callback for the Reset Password link in the error dialog; it only dismisses that dialog.
     */
    private val onClickCallback = object : OnClickListenerApp.OnClickCallback {
        override fun onClicked(view: View, position: Int) {
            if (dialogOK != null) {
                dialogOK!!.dismiss()
            }
        }
    }

    private val facebookCallback = object : FacebookCallback<LoginResult> {
        override fun onSuccess(loginResult: LoginResult) {
            try {
                // The Graph "me" request runs asynchronously; its callback builds a fresh UserDTO
                // from the profile and calls login().
                val request = GraphRequest.newMeRequest(loginResult.accessToken) { me, response ->
                    try {
                        // A null profile shows a toast and ends the flow.
                        if (me == null) {
                            Toast.makeText(requireActivity(), "User info is not getting!",
                                    Toast.LENGTH_LONG).show()
                        } else {
                            // optString returns an empty string for absent fields. A profile
                            // without an email therefore gives an empty email, which on a status
                            // "2" reply makes the observer ask for it.
                            val email = me.optString("email")
                            val socialKey = me.optString("id")
                            val name = me.optString("name")
                            val firstName = me.optString("first_name")
                            val lastName = me.optString("last_name")
                            val picture = me.optJSONObject("picture").optJSONObject("data").optString("url")

                            userDTO = UserDTO()
                            userDTO.socialKey = socialKey
                            userDTO.socialType = "facebook"
                            userDTO.email = email
                            userDTO.name = name
                            // An empty password marks this social account and is what AppSession
                            // stores after sign-in.
                            userDTO.password = ""
                            userDTO.firstName = firstName
                            userDTO.lastName = lastName
                            userDTO.deviceKey = deviceKey
                            userDTO.deviceType = "android"
                            userDTO.notificationKey = fcmToken
                            userDTO.appVersion = appVersion
                            login()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                val parameters = Bundle()
                // fields selects which profile values the Graph API returns; email is present only
                // if the user granted the email permission.
                parameters.putString("fields", "id,name,first_name,last_name,link,email,picture")
                request.parameters = parameters
                request.executeAsync()
                // The SDK session is ended right after the request is queued; the request was
                // already built with the token from loginResult.
                LoginManager.getInstance().logOut()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onCancel() {
            Toast.makeText(requireActivity(), "Login cancelled by user!", Toast.LENGTH_LONG).show()
        }

        override fun onError(e: FacebookException) {
            Toast.makeText(requireActivity(), "Login unsuccessful!",
                    Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
    }
}
