/*
 * Second step of account creation, where the user picks and confirms a password and is then
 * registered and signed in. The fragment receives a partly filled UserDTO as JSON in its arguments
 * and adds the password to it. It then sends the whole DTO through UpdateDataViewModel as a
 * "register" request. The LiveData observer set up in onCreate handles the reply. On success it
 * stores the session and opens MainActivity; on failure it shows an error dialog chosen by error
 * code. Click handling, validation and the progress dialog share the upValues map, the password
 * fields and the activity's session and utilities objects.
 */
package com.it.squads.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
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
import com.it.squads.util.AppController
import com.it.squads.util.AppSession
import com.it.squads.util.BaseInterface
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.Utilities
import io.socket.client.Socket
import kotlinx.android.synthetic.main.create_account_two.view.*

class CreateAccountTwo : BaseFragment(), BaseInterface, View.OnClickListener,
    UpdateDataView {
    // Created in onCreate before the observer is attached, so initUpdateData and login can
    // force-unwrap it.
    override var updateDataViewModel: UpdateDataViewModel? = null





    // Request body for the register call, cleared and refilled by each login call so no keys
    // linger from an earlier attempt.
    override val upValues = HashMap<String, String>()
    private var password = ""
    private var confirmPassword = ""
    private var fcmToken = ""
    // Starts as an empty DTO and is replaced by the one parsed from the "json_data" argument;
    // onClick later writes the password and an empty social key into it.
    private var userDTO = UserDTO()
    // Holds the "type" argument when present and stays empty otherwise.
    private var mode: String = ""
    // Tracks whether etPassword currently shows plain text; the eye icon flips it.
    private var isPasswordVisible = false

    private var mSocket: Socket? = null
    // Fetches the socket from AppController on first use and reports its connected state. If no
    // socket exists yet, it asks Utilities to start the chat service and reports false, so a later
    // read may find the socket.
    private val isSocketConnected: Boolean
        get() {
            if (mSocket == null) {
                mSocket = (activity!!.application as AppController).socket
            }
            return if (mSocket != null) {
                mSocket!!.connected()
            } else {
                Utilities.getInstance(activity!!).startChatService(true)
                false
            }
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // bundle and mgr are inherited fields, and later code reads them without checking them
        // again.
        bundle = arguments
        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The observer is registered here, before any view exists, but it only fires after login
        // has sent a request from the visible view.
        updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
        initUpdateData()
        if (bundle != null) {
            if (bundle!!.containsKey("json_data")) {
                val jsonData = bundle!!.getString("json_data")
                if (jsonData != null) {
                    // A TypeToken resolves the target type for Gson; a malformed string makes
                    // fromJson throw, and onCreate does not catch it.
                    val type = object : TypeToken<UserDTO>() {

                    }.type
                    userDTO = Gson().fromJson(jsonData, type)
                }
            }
            if (bundle!!.containsKey("type")) {
                mode = bundle!!.getString("type")!!
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.create_account_two, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // appSession and utilities are set here rather than in onCreate, so initView, onClick and
        // login all depend on the view having been created first.
        appSession = AppSession.getInstance(context!!)
        utilities = Utilities.getInstance(context!!)
        initHeader()
        initView()

    }

    private fun initHeader() {
        // Returns if the fragment is detached; otherwise it assumes the host is StartActivity, and
        // the cast throws under any other host.
        if (activity == null) return
        (activity as StartActivity).setHeaderVisibility(View.GONE)
    }

    // Used as the link callback of the "Reset Password" error dialog, and it only dismisses that
    // dialog.
    private val onClickCallback = object : OnClickListenerApp.OnClickCallback {
        override fun onClicked(view: View, position: Int) {
            if (dialogOK != null) {
                dialogOK!!.dismiss()
            }
        }
    }

    private fun initView() {

        try {
            // Any exception in this setup is printed and swallowed, so a failed step silently
            // skips the steps after it.
            setDialogProgress(dialogProgress(activity!!))
            view!!.ivPassword.setOnClickListener(this)
            view!!.findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
            view!!.cvSubmit.setOnClickListener(this)

            view!!.etPassword.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // The eye icon is hidden while the password field is empty and shown once it
                    // has text.
                    if (s.isEmpty()) {
                        view!!.ivPassword.visibility = View.INVISIBLE
                    } else {
                        view!!.ivPassword.visibility = View.VISIBLE
                    }
                }

                override fun afterTextChanged(s: Editable) {}
            })

            // Pressing Done on the keyboard goes through the same path as tapping Submit,
            // including validation.
            view!!.etPassword.setOnEditorActionListener { textView, actionId, keyEvent ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    view!!.cvSubmit.performClick()
                    return@setOnEditorActionListener true
                }
                false
            }

            // Reads the push token from the session first. If it is empty, it asks Firebase and
            // caches the answer in the session. A null Firebase token throws at the !! and is
            // caught below, leaving fcmToken empty.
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

            mgr!!.hideSoftInputFromWindow(view!!.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onClick(view: View) {
        try {
            // Detached while handling so repeated taps are ignored
            view.setOnClickListener(null)
            if (view === this.view!!.findViewById<View>(R.id.ivBack)) {
                activity!!.onBackPressed()
            } else if (view === this.view!!.cvSubmit) {

                // Registration needs a known base URL. Without one, BaseUrlTask is started to
                // fetch it and the user is asked to check the connection instead.
                if (appSession!!.urls != null && !TextUtils.isEmpty(
                        appSession!!.urls!!.baseUrl
                    )
                ) {
                    password = this.view!!.etPassword!!.text.toString()
                    confirmPassword = this.view!!.etConfirmPassword!!.text.toString()
                    // isValid shows its own validation dialog, so failing here only re-enables the
                    // button and returns.
                    if (!isValid) {
                        view.setOnClickListener(this)
                        return
                    }
                    mgr!!.hideSoftInputFromWindow(this.view!!.etPassword!!.windowToken, 0)
                    view.setOnClickListener(this)
                    // An empty social key marks this as a password registration rather than a
                    // social one.
                    userDTO.password = password
                    userDTO.socialKey = ""
                    login()
                } else {
                    BaseUrlTask(activity!!).getData()
                    dialogOK(
                        activity!!,
                        resources.getString(R.string.whoops),
                        resources.getString(R.string.check_connection)
                    )
                }
                // Re-attaches the listener on both branches, so Submit stays usable after the
                // base-URL error dialog.
                view.setOnClickListener(this)
            } else if (view === this.view!!.ivPassword) {
                if (isPasswordVisible) {
                    isPasswordVisible = false
                    this.view!!.ivPassword!!.setImageResource(R.drawable.ic_pass_show)
                    this.view!!.etPassword!!.transformationMethod = PasswordTransformationMethod()
                } else {
                    isPasswordVisible = true
                    this.view!!.ivPassword!!.setImageResource(R.drawable.ic_pass_hide)
                    this.view!!.etPassword!!.transformationMethod = HideReturnsTransformationMethod()
                }
                // Changing the transformation method moves the cursor, so it is put back at the
                // end of the text.
                this.view!!.etPassword!!.setSelection(this.view!!.etPassword!!.text.length)
                view.setOnClickListener(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun initUpdateData() {
        // Runs once for each result posted to successData. It first re-enables Submit and
        // dismisses the progress dialog. A success without data, or with an empty token, ends
        // silently with the user left on this screen.
        val updateDataObserver = Observer<LiveDataResult> { liveDataResult ->
            view!!.findViewById<TextView>(R.id.cvSubmit).setOnClickListener(this@CreateAccountTwo)
            onPostUpdateData(liveDataResult!!.requestType)

            if (liveDataResult.isSuccess) {
                if (liveDataResult.result.data == null) {
                    return@Observer
                }
                val userDTO = liveDataResult.result.data as UserDTO?
                if (userDTO!!.token.isNotEmpty() && userDTO.token.isNotEmpty()) {
                    appSession!!.user = userDTO
                    appSession!!.loginId = userDTO.email
                    // The password comes from this fragment's DTO rather than the response,
                    // because it is the value the user just typed.
                    appSession!!.password = this.userDTO.password
                    loadChatHistory(activity!!)
                    val intent = Intent(activity, MainActivity::class.java)
                    // These flags start MainActivity as a fresh task entry, and finish() then
                    // removes this activity so Back does not return to sign-up.
                    intent.flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    startActivity(intent)
                    activity!!.finish()
                }
            } else {
                when (liveDataResult.errorType) {
                    // A 400 whose message mentions "Reset Password" gets that phrase turned into a
                    // clickable link; any other 400 message is shown as plain text.
                    400 -> if (liveDataResult.result.message.contains("Reset Password")) {
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            liveDataResult.result.message
                        )
                        (dialogOK as DialogOK).setClickableLink(
                            "Reset Password",
                            onClickCallback
                        )
                    } else {
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            liveDataResult.result.message
                        )
                    }
                    BaseInterface.SERVER_ERROR -> dialogOK(
                        activity!!,
                        resources.getString(R.string.whoops),
                        resources.getString(R.string.server_error)
                    )
                    BaseInterface.USER_INFO_MISSING -> dialogOK(
                        activity!!,
                        resources.getString(R.string.whoops),
                        resources.getString(R.string.user_info_missing)
                    )
                    BaseInterface.NETWORK_ERROR -> dialogOK(
                        activity!!,
                        resources.getString(R.string.whoops),
                        resources.getString(R.string.network_error)
                    )
                    // A missing base URL triggers a fetch of it, so the next Submit can go
                    // through, and the user sees the generic server error meanwhile.
                    BaseInterface.BASE_URL_MISSING -> {
                        BaseUrlTask(activity!!).getData()
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.server_error)
                        )
                    }
                    -1 -> dialogOK(
                        activity!!,
                        resources.getString(R.string.whoops),
                        liveDataResult.result.message
                    )
                }
            }
        }

        updateDataViewModel!!.successData.observe(this, updateDataObserver)
    }

    override fun checkPreUpdateData(requestType: String) {
        dialogProgress(activity!!).show()
        dialogProgress(activity!!).show()
    }

    override fun onPostUpdateData(requestType: String) {
        dialogProgress(activity!!).dismiss()
    }

    private val isValid: Boolean
        get() {
            // Collects every failing rule into one list so a single dialog reports them all. For
            // example, "abc"/"abc" gives only password_invalid. "abcdefgh" with an empty
            // confirmation gives only confirm_password, because the length rule is checked only
            // when confirmPassword is non-empty. An empty password with confirmation "x" gives
            // password plus password_invalid, but no mismatch.
            var isValid = true
            val validations = ArrayList<String>()
            if (TextUtils.isEmpty(password)) {
                isValid = false
                validations.add(resources.getString(R.string.password))
            }

            if (TextUtils.isEmpty(confirmPassword)) {
                isValid = false
                validations.add(resources.getString(R.string.confirm_password))
            } else if (password.length < 8 || password.length > 20) {
                isValid = false
                validations.add(resources.getString(R.string.password_invalid))
            }
            if (!TextUtils.isEmpty(confirmPassword) && !TextUtils.isEmpty(password)) {
                if (password != confirmPassword) {
                    isValid = false
                    validations.add(resources.getString(R.string.password_not_match))
                }
            }
            if (!isValid) {
                dialogValidation(
                    activity!!,
                    resources.getString(R.string.validation_title),
                    resources.getString(R.string.validation_sub_title),
                    validations
                )
            }
            return isValid
        }

    override fun onDestroy() {
        super.onDestroy()
        // Reports RESULT_OK with an empty Intent to the fragment that launched this one, but only
        // when a target and a non-zero request code were set.
        if (targetFragment != null && targetRequestCode != 0) {
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
        }
    }

    private fun login() {
        // Each key maps one DTO field, except device_type, which is fixed to "android"; fcmToken
        // is not used here, so notification_key comes from the DTO.
        upValues.clear()
        upValues["email"] = userDTO.email
        upValues["password"] = userDTO.password
        upValues["code"] = userDTO.inviteCode
        upValues["device_key"] = userDTO.deviceKey
        upValues["device_type"] = "android"
        upValues["notification_key"] = userDTO.notificationKey
        upValues["device_info"] = userDTO.deviceInfo
        upValues["social_key"] = userDTO.socialKey
        upValues["social_type"] = userDTO.socialType
        // Shows the progress dialog, which onPostUpdateData dismisses when the observer receives
        // the reply.
        checkPreUpdateData("user-login")
        updateDataViewModel!!.updateData(upValues, appSession!!, utilities!!, "register")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Coming back from another screen rebuilds the header and re-attaches listeners, since
        // StartActivity may have changed the header visibility in the meantime.
        initHeader()
        initView()

    }

    // Called after a successful sign-in, and has no body.
    private fun loadChatHistory(activity: FragmentActivity) {}
}
