/*
 * Drives the email-and-password login screen, from input checks through the server request to
 * opening the main screen. A tap on the login card, or the keyboard's Done action, runs a chain of
 * checks: network, notification token, base URL, then field validation. Only when all pass does
 * login() ask for the phone-state permission, fill upValues and hand them to UpdateDataViewModel
 * as a "user-login" request. The observer registered in onCreate receives the result, stores the
 * user in AppSession on success, and otherwise maps the error type to a dialog. The fields bundle,
 * fragment and upValues are reused across calls and rebuilt before each use.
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
import android.text.Editable
import android.text.Spannable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.firebase.iid.FirebaseInstanceId
import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.StartActivity
import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.data.updatedata.UpdateDataView
import com.it.squads.data.updatedata.UpdateDataViewModel
import com.it.squads.dialog.DialogOK
import com.it.squads.dto.UserDTO
import com.it.squads.tasks.BaseUrlTask
import com.it.squads.tasks.LoadChatHistoryTask
import com.it.squads.util.AppController
import com.it.squads.util.AppSession
import com.it.squads.util.BaseInterface
import com.it.squads.util.ClickableSpanApp
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.Utilities

import io.socket.client.Socket

/**
 * Acts as its own click listener and as the UpdateDataView that the view model's result flow is
 * tied to.
 */
class LogIn : BaseFragment(), BaseInterface, View.OnClickListener, UpdateDataView {
    /**
     * Created in onCreate and non-null from then on; login() and initUpdateData() both dereference
     * it with !!.
     */
    override var updateDataViewModel: UpdateDataViewModel? = null
    private var isPasswordVisible = false
    /**
     * Request body for the login call; login() clears it before each rebuild, so no keys are left
     * over from an earlier attempt.
     */
    override val upValues = HashMap<String, String>()
    private var email = ""
    private var password = ""
    private var deviceKey = ""
    private var deviceInfo = ""
    private var appVersion = ""
    private var fcmToken = ""
    /**
     * Collects the fields sent with the request; the success observer reads the password back from
     * here when saving credentials.
     */
    private var userDTO = UserDTO()
    /**
     * Takes the "type" argument when the fragment is opened with one and stays empty otherwise.
     */
    private var openedFrom = ""



    /**
     * Filled lazily from the AppController application object on the first call to
     * isSocketConnected().
     */
    private var mSocket: Socket? = null
    /**
     * Returns the socket's connected state; when AppController has no socket, it asks Utilities to
     * start the chat service and reports false.
     */
    private fun isSocketConnected(): Boolean {
        if (mSocket == null) {
            mSocket =
                activity!!.application.let { (it as AppController).getSocket() }
        }
        return if (mSocket != null) mSocket!!.connected() else {
            Utilities.getInstance(activity!!).startChatService(true)
            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bundle field is reused later for the arguments of child fragments, so it holds this
        // fragment's own arguments only until the first navigation.
        bundle = arguments
        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
        // The observer is registered here, before any view exists, so it is in place before the
        // first request; it uses this fragment as lifecycle owner.
        initUpdateData()
        if (bundle != null && bundle!!.containsKey("type")) {
            openedFrom = bundle!!.getString("type")!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        appSession = AppSession.getInstance(context!!)
        utilities = Utilities.getInstance(context!!)
        initHeader()
        initView()
        // These values are read again in login() and after the permission is granted, because the
        // device id may only be readable once phone-state access exists.
        deviceInfo = utilities!!.deviceInfo.toString()
        appVersion = utilities!!.appVersion
        deviceKey = utilities!!.deviceId
    }

    private fun initHeader() {
        // Returns quietly when the fragment is detached; otherwise the host is cast to
        // StartActivity, so this screen works only inside that activity.
        if (activity == null) {
            return
        }
        (activity as StartActivity).apply {
            setHeaderVisibility(View.GONE)
            setHeaderTitle("")
        }
    }

    private fun initView() {
        try {
            dialogProgress = dialogProgress(activity!!)
            requireView().findViewById<LinearLayout>(R.id.llSignUp).setOnClickListener(this)
            requireView().findViewById<CardView>(R.id.cvLogin).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivPassword).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvForgotPassword).setOnClickListener(this)
            // Shows the eye icon only while the password field has text; an empty field hides it
            // but keeps its space in the layout (INVISIBLE).
            requireView().findViewById<EditText>(R.id.etPassword)
                .addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence,
                        start: Int,
                        count: Int,
                        after: Int,
                    ) {
                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        if (s.isEmpty()) {
                            requireView().findViewById<ImageView>(R.id.ivPassword).visibility =
                                View.INVISIBLE
                        } else {
                            requireView().findViewById<ImageView>(R.id.ivPassword).visibility =
                                View.VISIBLE
                        }
                    }

                    override fun afterTextChanged(s: Editable) {}
                })
            // Done on the keyboard goes through performClick, so it takes exactly the same path as
            // tapping the card, including the detach-and-reattach guard in onClick.
            requireView().findViewById<EditText>(R.id.etPassword)
                .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                    override fun onEditorAction(
                        textView: TextView,
                        actionId: Int,
                        event: KeyEvent?,
                    ) = when (actionId) {
                        EditorInfo.IME_ACTION_DONE -> {
                            requireView().findViewById<CardView>(R.id.cvLogin).performClick()
                            true
                        }
                        else -> {
                            false
                        }
                    }
                })
            // The Firebase lookup sits in its own try, so a missing token (which makes the !!
            // throw) is only logged and setClickableLink() still runs.
            fcmToken = appSession!!.fcmToken
            if (TextUtils.isEmpty(fcmToken)) {
                try {
                    if (TextUtils.isEmpty(fcmToken)) {
                        fcmToken = FirebaseInstanceId.getInstance().token!!
                        appSession!!.fcmToken = fcmToken
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            setClickableLink()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each tap first removes the tapped view's listener so repeat taps are ignored while it is
     * handled; each branch decides when to attach it again.
     */
    override fun onClick(view: View) {
        try {
            view.setOnClickListener(null)
            // The back, forgot-password and sign-up branches do not attach the listener again
            // here; onActivityResult later calls initView(), which attaches all listeners anew.
            if (view === requireView().findViewById<View>(R.id.ivBack)) {
                activity!!.onBackPressed()
            } else if (view === requireView().findViewById<View>(R.id.tvForgotPassword)) {
                // Forgot-password and sign-up open the same screen, told apart only by the "type"
                // argument; request code 9090 routes the result back to this fragment.
                fragment = CreateAccountOne()
                bundle = Bundle()
                bundle!!.putString("type", "forgot-password")
                fragment!!.arguments = bundle
                fragment!!.setTargetFragment(this, 9090)
                addFragmentWithoutRemove(
                    R.id.container,
                    fragment!!,
                    "CreateAccountOne"
                )
            } else if (view === requireView().findViewById<View>(R.id.llSignUp)) {
                fragment = CreateAccountOne()
                bundle = Bundle()
                bundle!!.putString("type", "login")
                fragment!!.arguments = bundle
                fragment!!.setTargetFragment(this, 9090)
                addFragmentWithoutRemove(
                    R.id.container,
                    fragment!!,
                    "CreateAccountOne"
                )
            } else if (view === requireView().findViewById<View>(R.id.cvLogin)) {
                // The token is read again from the session because an earlier background fetch may
                // have stored it since the view was set up.
                fcmToken = appSession!!.fcmToken
                if (!utilities!!.isNetworkAvailable) {
                    dialogOK(
                        activity!!,
                        resources.getString(R.string.whoops),
                        resources.getString(R.string.network_error)
                    )
                    view.setOnClickListener(this)
                } else if (TextUtils.isEmpty(fcmToken)) {
                    dialogOK(
                        activity!!,
                        resources.getString(R.string.whoops),
                        resources.getString(R.string.notification_id_validation)
                    )
                    fcmToken = appSession!!.fcmToken
                    try {
                        if (TextUtils.isEmpty(fcmToken)) {
                            fcmToken = FirebaseInstanceId.getInstance().token!!
                            appSession!!.fcmToken = fcmToken
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    view.setOnClickListener(this)
                } else if (appSession!!.urls == null || TextUtils.isEmpty(appSession!!.urls!!.baseUrl)) {
                    BaseUrlTask(activity!!).getData()
                    dialogOK(
                        activity!!,
                        resources.getString(R.string.whoops),
                        resources.getString(R.string.check_connection)
                    )
                    requireView().findViewById<CardView>(R.id.cvLogin)
                        .setOnClickListener(this)
                } else {
                    email = requireView().findViewById<EditText>(R.id.retEmail).text.toString()
                    password = requireView().findViewById<EditText>(R.id.etPassword).text.toString()
                    // isValid() shows its own validation dialog, so this branch only attaches the
                    // listener again and stops.
                    if (!isValid()) {
                        view.setOnClickListener(this)
                        return
                    }
                    mgr!!.hideSoftInputFromWindow(
                        requireView().findViewById<EditText>(R.id.retEmail)
                            .getWindowToken(), 0
                    )
                    // The listener comes back before the request is sent; the observer attaches it
                    // again when the result arrives as well.
                    view.setOnClickListener(this)
                    userDTO.email = email
                    userDTO.password = password
                    userDTO.deviceInfo = deviceInfo
                    userDTO.deviceKey = deviceKey
                    userDTO.notificationKey = fcmToken
                    userDTO.socialKey = ""
                    login()
                }
            } else if (view === requireView().findViewById<View>(R.id.ivPassword)) {
                // The icon shows the action that is available: ic_pass_show while the text is
                // hidden, ic_pass_hide while it is plain.
                if (isPasswordVisible) {
                    isPasswordVisible = false
                    requireView().findViewById<ImageView>(R.id.ivPassword)
                        .setImageResource(R.drawable.ic_pass_show)
                    requireView().findViewById<EditText>(R.id.etPassword).transformationMethod =
                        PasswordTransformationMethod()
                } else {
                    isPasswordVisible = true
                    requireView().findViewById<ImageView>(R.id.ivPassword)
                        .setImageResource(R.drawable.ic_pass_hide)
                    requireView().findViewById<EditText>(R.id.etPassword).transformationMethod =
                        HideReturnsTransformationMethod()
                }
                // Swapping the transformation method can move the cursor, so it is put back at the
                // end of the text.
                requireView().findViewById<EditText>(R.id.etPassword)
                    .setSelection(requireView().findViewById<EditText>(R.id.etPassword).text.length)
                view.setOnClickListener(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Registers one observer for every result of successData; it reattaches the login listener and
     * dismisses the progress dialog before looking at the outcome.
     */
    override fun initUpdateData() {
        val result = Observer<LiveDataResult> { liveDataResult ->
            requireView().findViewById<CardView>(
                R.id.cvLogin
            ).setOnClickListener(this@LogIn)
            onPostUpdateData(liveDataResult.requestType)
            when (liveDataResult.isSuccess) {
                true -> {
                    // A successful result with no data ends here without a dialog or navigation.
                    if (liveDataResult.result.data == null) {
                        return@Observer
                    }
                    val userDTO = liveDataResult.result.data as UserDTO
                    // Only a non-empty token counts as a login; a success with an empty token
                    // leaves the user on this screen with no message.
                    if (userDTO.token.length > 0) {
                        appSession!!.user = userDTO
                        appSession!!.loginId = userDTO.email
                        appSession!!.password = this@LogIn.userDTO.password
                        LoadChatHistoryTask(activity!!).getData()
                        val intent = Intent(activity, MainActivity::class.java)
                        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of
                        // stacking a new one, and finishing the host removes the login flow from
                        // the back stack.
                        intent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        activity!!.finish()
                        // Runs after navigation has started and is wrapped in try, so a socket
                        // failure cannot undo the login.
                        try {
                            isSocketConnected()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                else -> {
                    requireView().findViewById<CardView>(
                        R.id.cvLogin
                    ).setOnClickListener(this@LogIn)
                    // The -1 error type shows the server's own message; the named BaseInterface
                    // types map to fixed strings.
                    when (liveDataResult.errorType) {
                        -1 ->
                            dialogOK(
                                activity!!, resources.getString(R.string.whoops),
                                liveDataResult.result.message
                            )
                        BaseInterface.NETWORK_ERROR -> {
                            dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.network_error)
                            )
                        }
                        BaseInterface.SERVER_ERROR -> {
                            dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.server_error)
                            )
                        }
                        BaseInterface.BASE_URL_MISSING -> {
                            // A missing base URL starts a new fetch in the background while the
                            // user sees the server-error message.
                            BaseUrlTask(activity!!).getData()
                            dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.server_error)
                            )

                        }
                        BaseInterface.USER_INFO_MISSING -> {
                            dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.user_info_missing)
                            )
                        }
                        // For HTTP-style 400 errors whose message contains "Reset Password", that
                        // phrase becomes a link in the dialog and the return@let skips the plain
                        // dialog below; any other 400 shows the message as is.
                        400 -> {
                            "Reset Password".let {
                                if (liveDataResult.result.message.contains(it)) {
                                    dialogOK(
                                        activity!!,
                                        resources.getString(R.string.whoops),
                                        liveDataResult.result.message
                                    )
                                    (this.dialogOK as DialogOK).setClickableLink(
                                        it,
                                        onClickCallback
                                    )
                                    return@let
                                }
                                dialogOK(
                                    activity!!,
                                    resources.getString(R.string.whoops),
                                    liveDataResult.result.message
                                )
                            }
                        }
                    }
                }
            }
        }
        updateDataViewModel!!.successData.observe(this@LogIn, result)
    }

    /**
     * Shows the progress dialog before a request; onPostUpdateData dismisses it when the observer
     * fires.
     */
    override fun checkPreUpdateData(requestType: String) {
        dialogProgress(activity!!).show()
        dialogProgress(activity!!).show()
    }

    override fun onPostUpdateData(requestType: String) {
        dialogProgress(activity!!).dismiss()
    }

    /**
     * Collects every failing field before returning, so one dialog lists all problems; for example
     * an empty email with the password "abc12" adds email_address and password_invalid and returns
     * false.
     */
    private fun isValid(): Boolean {
        var isValid = true
        val message = ArrayList<String>()
        // Refreshes the token from the session when it is still empty, without affecting the
        // result.
        if (TextUtils.isEmpty(fcmToken)) {
            fcmToken = appSession!!.fcmToken
        }
        if (TextUtils.isEmpty(email)) {
            isValid = false
            message.add(resources.getString(R.string.email_address))
        } else {
            if (!utilities!!.checkEmail(email)) {
                isValid = false
                message.add(resources.getString(R.string.email_invalid))
            }
        }
        if (TextUtils.isEmpty(password)) {
            isValid = false
            message.add(resources.getString(R.string.password))
        } else {
            // Accepted lengths run from 6 to 20 characters inclusive; a 21-character password
            // fails here.
            if (password.length < 6 || password.length > 20) {
                isValid = false
                message.add(resources.getString(R.string.password_invalid))
            }
        }

        if (!isValid) {
            dialogValidation(
                activity!!,
                resources.getString(R.string.validation_title),
                resources.getString(R.string.validation_sub_title),
                message
            )
        }
        return isValid
    }

    /**
     * Sends the login request; when checkPermission returns false it stops, and
     * onRequestPermissionsResult calls login() again after the PHONE_STATE permission is granted.
     */
    private fun login() {
        if (!checkPermission(
                arrayOf(Manifest.permission.READ_PHONE_STATE),
                arrayOf(BaseInterface.PHONE_STATE)
            )
        ) {
            return
        }
        // Read again here because the device id may only become readable once the permission
        // exists.
        deviceKey = utilities!!.deviceId
        deviceInfo = utilities!!.deviceInfo.toString()

        userDTO.deviceKey = deviceKey
        userDTO.deviceInfo = deviceInfo

        upValues.clear()
        upValues["email"] = userDTO.email
        upValues["password"] = userDTO.password
        upValues["device_key"] = userDTO.deviceKey
        upValues["device_type"] = "android"
        upValues["notification_key"] = userDTO.notificationKey
        upValues["device_info"] = userDTO.deviceInfo
        upValues["social_key"] = userDTO.socialKey
        // socialType is never set in this fragment, so it sends whatever value UserDTO holds.
        upValues["social_type"] = userDTO.socialType
        // The progress dialog opens before the request is sent; the observer closes it for success
        // and failure alike.
        checkPreUpdateData("user-login")

        updateDataViewModel!!.updateData(
            upValues,
            appSession!!,
            utilities!!,
            "user-login"
        )
    }

    /**
     * Reports RESULT_OK with an empty Intent to the fragment that opened this one, if one was set
     * with a non-zero request code, so it can refresh when this screen goes away.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (targetFragment != null && targetRequestCode != 0) targetFragment!!.onActivityResult(
            targetRequestCode,
            Activity.RESULT_OK,
            Intent()
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // An empty result array is ignored; only the first permission's result is checked.
            BaseInterface.PHONE_STATE -> if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // A denial with no rationale to show means the system will not ask again, so
                    // askForRational() takes over instead of a new request.
                    if (!shouldShowRequestPermissionRationale(permissions[0])) {
                        askForRational()
                    }
                } else {
                    // On a grant, the device values are read again and the login that was stopped
                    // in login() is retried.
                    deviceKey = utilities!!.deviceId
                    deviceInfo = utilities!!.deviceInfo.toString()
                    login()
                }
            }
        }
    }

    /**
     * Passed to DialogOK for the "Reset Password" link; a tap only closes the dialog.
     */
    private val onClickCallback = object : OnClickListenerApp.OnClickCallback {
        override fun onClicked(view: View, type: Int) {
            if (dialogOK != null) {
                dialogOK!!.dismiss()
            }
        }
    }

    /**
     * Formats the terms and privacy text, then finds each title by its first occurrence and covers
     * it with a clickable span and a bold span; for example, a title of length 18 found at index
     * 10 gets spans from 10 to 28. If a title is missing, indexOf returns -1, setSpan throws, and
     * the catch in initView logs it.
     */
    private fun setClickableLink() {
        val tc = resources.getString(R.string.term_conditions)
        val pp = resources.getString(R.string.privacy_policy)
        // Both spans open TCPP without removing this screen, differing only in the title and
        // "type" they pass.
        val tcClickable: ClickableSpan = object : ClickableSpanApp(
            ContextCompat.getColor(activity!!, R.color.white),
            true
        ) {
            override fun onClick(widget: View) {
                bundle = Bundle()
                bundle!!.putString("title", tc)
                bundle!!.putString("type", "terms_condition")
                fragment = TCPP()
                fragment!!.arguments = bundle
                fragment!!.setTargetFragment(this@LogIn, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "TCPP")
            }
        }
        val ppClickable: ClickableSpan = object : ClickableSpanApp(
            ContextCompat.getColor(activity!!, R.color.white),
            true
        ) {
            override fun onClick(widget: View) {
                bundle = Bundle()
                bundle!!.putString("title", pp)
                bundle!!.putString("type", "privacy_policy")
                fragment = TCPP()
                fragment!!.arguments = bundle
                fragment!!.setTargetFragment(this@LogIn, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "TCPP")
            }
        }
        // Set before the text on purpose: with a movement method in place, TextView stores the
        // text as Spannable, which the casts below rely on, and ClickableSpan taps are delivered.
        requireView().findViewById<TextView>(R.id.tvTCPP).movementMethod =
            LinkMovementMethod.getInstance()
        requireView().findViewById<TextView>(R.id.tvTCPP).text = String.format(
            resources.getString(R.string.tc_pp),
            tc,
            pp
        )
        var startIndexOfLink =
            requireView().findViewById<TextView>(R.id.tvTCPP).text.toString().indexOf(tc)
        var endIndexOfLink = startIndexOfLink + tc.length
        (requireView().findViewById<TextView>(R.id.tvTCPP).text as Spannable).setSpan(
            tcClickable,
            startIndexOfLink,
            endIndexOfLink, 0
        )
        (requireView().findViewById<TextView>(R.id.tvTCPP).text as Spannable).setSpan(
            StyleSpan(Typeface.BOLD),
            startIndexOfLink,
            endIndexOfLink, 0
        )
        // The search runs on the full formatted text, so the privacy span lands on its own range
        // however the format string orders the two titles.
        startIndexOfLink =
            requireView().findViewById<TextView>(R.id.tvTCPP).text.toString().indexOf(pp)
        endIndexOfLink = startIndexOfLink + pp.length
        (requireView().findViewById<TextView>(R.id.tvTCPP).text as Spannable).setSpan(
            ppClickable,
            startIndexOfLink,
            endIndexOfLink,
            0
        )
        (requireView().findViewById<TextView>(R.id.tvTCPP).text as Spannable).setSpan(
            StyleSpan(Typeface.BOLD),
            startIndexOfLink,
            endIndexOfLink, 0
        )
        // A transparent highlight keeps a tapped link from flashing a background color.
        requireView().findViewById<TextView>(R.id.tvTCPP).highlightColor =
            Color.TRANSPARENT
    }

    /**
     * Runs when a fragment opened from here reports back; rebuilding the header and view attaches
     * the listeners removed by onClick again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initHeader()
        initView()
    }
}
