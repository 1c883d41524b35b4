/*
 * Lets the user choose a search distance and an age range on two sliders, then saves them to the
 * server and to the session user. onViewCreated gets the view model and session helpers, initView
 * seeds the sliders from the stored user and keeps distance, minAge and maxAge in step with them,
 * and initUpdateData registers an observer on the view model's successData. Tapping the save
 * button fills upValues, shows a progress dialog and asks the view model to run "save-filters".
 * The observer dismisses the dialog, copies the values into the session user and closes the screen
 * on success, or shows an error dialog chosen by error type.
 */
package com.it.squads.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar
import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.data.updatedata.UpdateDataView
import com.it.squads.data.updatedata.UpdateDataViewModel
import com.it.squads.tasks.BaseUrlTask
import com.it.squads.util.AppSession
import com.it.squads.util.Utilities
import com.it.squads.util.BaseInterface

class Filter : BaseFragment(), UpdateDataView, View.OnClickListener {


    /**
     * Set in onViewCreated and null before that, so onClick and initUpdateData depend on
     * onViewCreated having run first.
     */
    override var updateDataViewModel: UpdateDataViewModel? = null




    /**
     * Request parameters for the save call, cleared and refilled on each tap so no keys from an
     * earlier tap remain.
     */
    override val upValues = HashMap<String, String>()


    /**
     * Working filter values, used as they are only when the session has no user, then overwritten
     * by the slider listeners.
     */
    private var minAge : Int = 18
    private var maxAge : Int = 25
    private var distance : Int = 10

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to this fragment, so the view model lives as long as the fragment and the
        // observer in initUpdateData receives its results.
        updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)

        // These base-class fields must be set before initView and onClick, which dereference
        // appSession and utilities with !!.
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)
        mgr = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        mgr!!.showSoftInput(view, 0)


        // initView reads the session set above, and initUpdateData registers the observer before
        // any tap can start a request.
        initView()
        initHeader()
        initUpdateData()
    }


    private fun initHeader() {
        (activity as MainActivity).setHeaderVisibility(View.VISIBLE)
        (activity as MainActivity).setHeaderTitle("Filter")
    }

    private fun initView() {
        requireView().findViewById<TextView>(R.id.cvButton).setOnClickListener(this)

        // Without a stored user the sliders open on the defaults of 10, 18 and 25.
        if(appSession!!.user != null){
            distance = appSession!!.user!!.distance
            minAge = appSession!!.user!!.minAge
            maxAge = appSession!!.user!!.maxAge
        }

        requireView().findViewById<CrystalSeekbar>(R.id.rangeSeekbar1).setMinStartValue(distance.toFloat())
        requireView().findViewById<CrystalRangeSeekbar>(R.id.rangeSeekbar2).setMinStartValue(minAge.toFloat())
        requireView().findViewById<CrystalRangeSeekbar>(R.id.rangeSeekbar2).setMaxStartValue(maxAge.toFloat())
        // apply() makes each bar take the start values set just above.
        requireView().findViewById<CrystalSeekbar>(R.id.rangeSeekbar1).apply()
        requireView().findViewById<CrystalRangeSeekbar>(R.id.rangeSeekbar2).apply()


        requireView().findViewById<CrystalSeekbar>(R.id.rangeSeekbar1).setOnSeekbarChangeListener { value ->
            distance = value.toInt()

            requireView().findViewById<TextView>(R.id.tvDistance).text = " $value mil."


            // The slider top of 500 is labelled "500+": a value of 500 shows " 500+ mil.", while a
            // lower value such as 120 shows " 120 mil.".
            if(value.toInt() == 500){
                requireView().findViewById<TextView>(R.id.tvDistance).text = " 500+ mil."
            }

            distance = value.toInt()
        }


        // Fires as the thumbs move; with thumbs at 18 and 25 the label reads "18-25" and the
        // bounds are kept as whole numbers for the request.
        requireView().findViewById<CrystalRangeSeekbar>(R.id.rangeSeekbar2).setOnRangeSeekbarChangeListener { minValue, maxValue ->
            requireView().findViewById<TextView>(R.id.tvAge).text = "$minValue-$maxValue"

            minAge = minValue.toInt()
            maxAge = maxValue.toInt()
        }

        requireView().findViewById<CrystalRangeSeekbar>(R.id.rangeSeekbar2).setOnRangeSeekbarFinalValueListener { minValue, maxValue ->

        }
    }

    override fun onClick(v: View?) {
        // The save button is the only view given this listener in initView, so other clicks are
        // ignored.
        if (v == requireView().findViewById<TextView?>(R.id.cvButton)) {
            upValues.clear()
            // Needs a logged-in session user, since the token is read from it with !!.
            upValues["token"] = appSession!!.user!!.token
            // The slider maximum of 500 stands for "500+" and is sent as 501
            if(distance == 500){
                upValues["distance"] = "501"
            } else{
                upValues["distance"] = distance.toString()
            }

            upValues["min_age"] = minAge.toString()
            upValues["max_age"] = maxAge.toString()

            // Shows the progress dialog before the request starts; onPostUpdateData dismisses it
            // once the observer receives a result.
            checkPreUpdateData("save-filters")
            updateDataViewModel!!.updateData(
                upValues,
                appSession!!,
                utilities!!,
                "save-filters"
            )
        }
    }

    override fun initUpdateData() {
        try {
            val saveFiltersObserver = object : Observer<LiveDataResult> {
                override fun onChanged(result: LiveDataResult) {
                    // Runs first so the progress dialog closes on both success and failure.
                    onPostUpdateData(result.requestType)


                    if (result.isSuccess) {
                        // The session user gets the same values that were sent, with distance 500
                        // stored as 501 to match the request.
                        val user = appSession!!.user

                        user!!.minAge = minAge
                        user!!.maxAge = maxAge

                        if(distance == 500){
                            user!!.distance = 501
                        } else{
                            user!!.distance = distance
                        }


                        // Reassigned so the session holds the changed user.
                        appSession!!.user = user

                        (activity as MainActivity).showSnackBar(result.message)
                        activity!!.onBackPressed()

                    } else {
                        // Error types -1 and 400 show the server's own message, the listed codes
                        // show fixed strings, and any other type shows no dialog.
                        when (result.errorType) {
                            -1, 400 -> run {
                                dialogOK(
                                    activity!!,
                                    resources.getString(R.string.whoops),
                                    result.result.message
                                )
                            }
                            BaseInterface.SERVER_ERROR -> run {
                                dialogOK(
                                    activity!!,
                                    resources.getString(R.string.whoops),
                                    resources.getString(R.string.server_error)
                                )
                            }
                            BaseInterface.USER_INFO_MISSING -> run {
                                dialogOK(
                                    activity!!,
                                    resources.getString(R.string.whoops),
                                    resources.getString(R.string.user_info_missing)
                                )
                            }
                            BaseInterface.NETWORK_ERROR -> run {
                                dialogOK(
                                    activity!!,
                                    resources.getString(R.string.whoops),
                                    resources.getString(R.string.network_error)
                                )
                            }
                            BaseInterface.BASE_URL_MISSING -> run {
                                // Starts BaseUrlTask to fetch the missing base URL while showing
                                // the user the server error text.
                                BaseUrlTask(activity!!).getData()
                                dialogOK(
                                    activity!!,
                                    resources.getString(R.string.whoops),
                                    resources.getString(R.string.server_error)
                                )
                            }
                        }
                    }
                }
            }
            // Observed with the fragment as lifecycle owner, so results arrive only while it is
            // active and stop when it is destroyed.
            updateDataViewModel!!.successData.observe(this, saveFiltersObserver)
        } catch (e: Exception) {
            e.printStackTrace()

        }
    }


    override fun checkPreUpdateData(requestType: String) {
        dialogProgress(activity!!).show()
        dialogProgress(activity!!).show()
    }

    override fun onPostUpdateData(requestType: String) {
        dialogProgress(activity!!).dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Sends RESULT_OK with an empty Intent to the fragment that opened this one whenever
            // this one is destroyed, whether or not a save happened; a request code of 0 sends
            // nothing.
            if (targetFragment != null && targetRequestCode != 0)
                targetFragment!!.onActivityResult(
                    targetRequestCode,
                    Activity.RESULT_OK,
                    Intent()
                )
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
