/*
 * Shows a settings screen that copies three yes/no preferences from the session user into
 * switches, opens document and filter screens, and sends profile edits or account deletion through
 * UpdateDataViewModel. onViewCreated gets the view model and the session and utilities singletons,
 * then builds the header and view, then subscribes to results. initUpdateData must run after the
 * view model is assigned, because it dereferences it. Each request first shows a progress dialog
 * through checkPreUpdateData and then calls updateData; the observer dismisses progress and, on
 * success, either logs out or copies the pending switch value into the stored user.
 */
package com.it.squads.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.data.updatedata.UpdateDataView
import com.it.squads.data.updatedata.UpdateDataViewModel
import com.it.squads.dialog.DialogConfirm
import com.it.squads.tasks.BaseUrlTask
import com.it.squads.util.AppSession
import com.it.squads.util.Utilities
import com.it.squads.util.BaseInterface

class Settings : BaseFragment(), View.OnClickListener, UpdateDataView {
    /**
     * Request parameters shared by every request sent from this screen; each request clears the
     * map first, so it holds the token plus at most one other key.
     */
    override val upValues: HashMap<String, String> = HashMap()
    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * switchValue and switchKey hold the pending switch change: onClick sets them just before
     * updateStatus, and the observer reads them on edit-profile success. While switchKey is still
     * empty, a success matches no branch and the user is left unchanged.
     */
    private var switchValue = ""
    private var switchKey = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is scoped to this fragment and must be set before initUpdateData, which
        // uses it with !!.
        updateDataViewModel = ViewModelProviders.of(this)[UpdateDataViewModel::class.java]
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)
        initHeader()
        initView()
        initUpdateData()
    }

    /**
     * Registers this fragment as the click handler for every control and sets each switch from the
     * session user. onActivityResult calls this again, which restores listeners that onClick
     * cleared.
     */
    private fun initView() {
        view!!.findViewById<TextView>(R.id.tvAboutApp).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvPrivacyPolicy).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvTermService).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvLogout).setOnClickListener(this)
        view!!.findViewById<SwitchCompat>(R.id.switchHideProfile).setOnClickListener(this)
        view!!.findViewById<SwitchCompat>(R.id.switchNotification).setOnClickListener(this)
        view!!.findViewById<SwitchCompat>(R.id.switchSound).setOnClickListener(this)
        view!!.findViewById<CardView>(R.id.cvDelete).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvMyFilter).setOnClickListener(this)

        // The comparison is exact, so only "yes" checks the switch; "Yes", "no", an empty string
        // or null all leave it off.
        view!!.findViewById<SwitchCompat>(R.id.switchHideProfile).isChecked =
            appSession!!.user!!.hideProfile == "yes"

        view!!.findViewById<SwitchCompat>(R.id.switchNotification).isChecked =
            appSession!!.user!!.notificationStatus == "yes"

        view!!.findViewById<SwitchCompat>(R.id.switchSound).isChecked =
            appSession!!.user!!.notificationSound == "yes"
    }

    /**
     * Casting activity to MainActivity throws if this fragment is hosted by any other activity.
     */
    private fun initHeader() {
        (activity as MainActivity).setHeaderVisibility(View.VISIBLE)
        (activity as MainActivity).setHeaderTitle(
            getString(R.string.settings))
    }

    /**
     * Each branch compares the tapped view by identity with a fresh lookup of one id, and the
     * first match wins.
     */
    override fun onClick(v: View) {
        when {
            v == view!!.findViewById<TextView>(R.id.tvAboutApp) -> {
                // Clearing the listener stops repeated taps from adding more child screens;
                // initView puts it back when a child calls onActivityResult here.
                v.setOnClickListener(null)
                bundle = Bundle()
                fragment = AboutApp()
                fragment!!.arguments = bundle
                // Request code 9090 makes this fragment the child's target, so a child that calls
                // onActivityResult on its target, as this class does in onDestroy, refreshes this
                // screen.
                fragment!!.setTargetFragment(this, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "AboutApp")
            }
            v == view!!.findViewById<TextView>(R.id.tvPrivacyPolicy) -> {
                v.setOnClickListener(null)
                bundle = Bundle()
                bundle!!.putString("title", resources.getString(R.string.privacy_policy))
                // Privacy policy and terms of service both open TCPP under the tag "TCPP" and
                // differ only in the title and type arguments.
                bundle!!.putString("type", "privacy_policy")
                fragment = TCPP()
                fragment!!.arguments = bundle
                fragment!!.setTargetFragment(this, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "TCPP")
            }
            v == view!!.findViewById<TextView>(R.id.tvTermService) -> {
                v.setOnClickListener(null)
                bundle = Bundle()
                bundle!!.putString("title", resources.getString(R.string.terms_of_service))
                bundle!!.putString("type", "terms_condition")
                fragment = TCPP()
                fragment!!.arguments = bundle
                fragment!!.setTargetFragment(this, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "TCPP")
            }
            v == view!!.findViewById<SwitchCompat>(R.id.switchSound) -> {
                // CompoundButton toggles before the click listener runs, so isChecked is already
                // the new state: a tap that turns sound on sends "yes".
                switchValue = if (view!!.findViewById<SwitchCompat>(R.id.switchSound).isChecked) {
                    "yes"
                } else {
                    "no"
                }
                switchKey = "notification_sound"
                updateStatus("notification_sound")
            }
            v == view!!.findViewById<CardView>(R.id.cvDelete) -> {
                // This confirmation uses the logout_confirm text; confirming calls
                // MainActivity.logout directly with no server request, and declining does nothing.
                DialogConfirm(
                    activity!!, resources.getString(R.string.logout_confirm),
                    object : DialogConfirm.OnDialogConfirmListener {
                        override fun onYes() {
                            (activity as MainActivity).logout()
                        }

                        override fun onNo() {
                        }
                    }).show()
            }
            v == view!!.findViewById<SwitchCompat>(R.id.switchNotification) -> {
                switchValue =
                    if (view!!.findViewById<SwitchCompat>(R.id.switchNotification).isChecked) {
                        "yes"
                    } else {
                        "no"
                    }
                switchKey = "notification_status"
                updateStatus("notification_status")
            }
            v == view!!.findViewById<SwitchCompat>(R.id.switchHideProfile) -> {
                switchValue =
                    if (view!!.findViewById<SwitchCompat>(R.id.switchHideProfile).isChecked) {
                        "yes"
                    } else {
                        "no"
                    }
                switchKey = "hide_profile"
                updateStatus("hide_profile")
            }
            // This branch passes no arguments and keeps its listener attached while Filter is
            // shown.
            v == view!!.findViewById<TextView>(R.id.tvMyFilter) -> {
                fragment = Filter()
                fragment!!.setTargetFragment(this, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "Filter")
            }
            v == view!!.findViewById<TextView>(R.id.tvLogout) -> {
                // This confirmation uses the delete_squad_confirm text; confirming sends a
                // delete-user request, and the logout happens only in the observer once the
                // request succeeds.
                DialogConfirm(
                    activity!!, resources.getString(R.string.delete_squad_confirm),
                    object : DialogConfirm.OnDialogConfirmListener {
                        override fun onYes() {
                            // Clearing drops any switch key left over from an earlier edit-profile
                            // request, so only the token is sent.
                            upValues.clear()
                            upValues["token"] = appSession!!.user!!.token
                            checkPreUpdateData("delete-user")
                            updateDataViewModel!!.updateData(
                                upValues,
                                appSession!!,
                                utilities!!,
                                "delete-user"
                            )
                        }

                        override fun onNo() {
                        }
                    }).show()
            }
        }
    }

    /**
     * Builds a one-field edit-profile request. For example, turning notifications off sends token
     * plus notification_status="no". The session user is not changed here, only after a successful
     * reply.
     */
    private fun updateStatus( key: String) {
        upValues.clear()
        upValues["token"] = appSession!!.user!!.token
        upValues[key] = switchValue

        checkPreUpdateData("edit-profile")
        updateDataViewModel!!.updateData(upValues, appSession!!, utilities!!, "edit-profile")
    }

    override fun initUpdateData() {
        // Observes with the fragment as lifecycle owner, so results arrive only while it is
        // started. Progress is dismissed before the outcome is checked, on both success and
        // failure.
        updateDataViewModel!!.successData.observe(this, Observer { result ->
            onPostUpdateData(result.requestType)
            onPostUpdateData()
            if (result!!.isSuccess) {
                if (result.requestType == "delete-user") {
                    (activity as MainActivity).logout()
                } else if (result.requestType == "edit-profile") {
                    val user = appSession!!.user!!
                    // switchKey and switchValue are fields rather than part of the response, so
                    // this applies whichever switch was tapped most recently. A second toggle
                    // before the first reply returns would record the second switch's state under
                    // the second key.
                    when (switchKey) {
                        "hide_profile" -> {
                            user.hideProfile = switchValue
                        }
                        "notification_status" -> {
                            user.notificationStatus = switchValue
                        }
                        "notification_sound" -> {
                            user.notificationSound = switchValue
                        }
                    }
                    // Reassigning the user passes the changed object back through AppSession's
                    // setter.
                    appSession!!.user = user
                }
            } else {
                // For -1 and 400 the dialog shows the message from the server result; the other
                // known codes show fixed strings, and any unlisted code shows nothing.
                when (result.errorType) {
                    -1 -> {
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            result.result!!.message
                        )
                    }
                    400 -> {
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            result.result!!.message
                        )
                    }
                    BaseInterface.SERVER_ERROR -> {
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.server_error)
                        )
                    }
                    BaseInterface.NETWORK_ERROR -> {
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.network_error)
                        )
                    }
                    BaseInterface.USER_INFO_MISSING -> {
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.user_info_missing)
                        )
                    }
                    BaseInterface.BASE_URL_MISSING -> {
                        // Refresh the base URL before reporting the server error
                        BaseUrlTask(activity!!).getData()
                        // After starting BaseUrlTask, the user sees the same server error text as
                        // in the SERVER_ERROR case.
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.server_error)
                        )
                    }
                }
            }
        })
    }

    /**
     * Runs before every request; requestType is not used, so delete-user and edit-profile show the
     * same progress dialog.
     */
    override fun checkPreUpdateData(requestType: String) {
        dialogProgress(activity!!).show()
        dialogProgress(activity!!).show()
    }

    /**
     * Closes the progress dialog opened by checkPreUpdateData.
     */
    override fun onPostUpdateData(requestType: String) {
        dialogProgress(activity!!).dismiss()
    }

    /**
     * Called by a child screen targeting this fragment. When still attached, it restores this
     * screen's header and re-runs initView to re-register listeners and re-read switch states from
     * the session user.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (activity == null) {
            return
        } else {
            initHeader()
            initView()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a fragment given a nonzero request code notifies its target, passing RESULT_OK and
        // an empty Intent; afterwards the shared header is hidden.
        if (targetFragment != null && targetRequestCode != 0) {
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
        }
        (activity as MainActivity).setHeaderVisibility(View.GONE)
    }

}
