/*
 * A fragment that loads the "interested-in" list from the server, shows it as selectable chips
 * with a text filter, and hands the user's checked items back to the fragment that opened it. In
 * onCreate it reads the earlier selection from the "json_data" argument, gets the view model and
 * subscribes to its results. onViewCreated then sets up the header and views and starts the fetch.
 * Each result first closes the progress dialog, then either fills the shared list (pre-checking
 * items by name) or switches the message panel to an error or notice. Confirming stores the
 * checked items as JSON in bundle and goes back, and onDestroy passes that bundle to the target
 * fragment.
 */
package com.it.squads.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.adapter.AddInterestAdapter
import com.it.squads.data.getdata.GetDataView
import com.it.squads.data.getdata.GetDataViewModel
import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.dto.ResultDTO
import com.it.squads.dto.UtilityDTO
import com.it.squads.tasks.BaseUrlTask
import com.it.squads.util.AppSession
import com.it.squads.util.Utilities

import kotlinx.android.synthetic.main.add_interest.*

import org.json.JSONArray
import com.it.squads.util.BaseInterface

class AddInterest : BaseFragment(), View.OnClickListener, GetDataView {
    /**
     * Request parameters sent with each fetch; getData clears them and puts back only the session
     * token.
     */
    override var values = HashMap<String, String>()

    /**
     * The adapter gets this same instance, so setData refills it in place and then only needs
     * notifyDataSetChanged.
     */
    private var list: ArrayList<UtilityDTO> = arrayListOf()
    /**
     * Starts as the selection passed in the arguments; the confirm click replaces its contents
     * with the items that are checked now.
     */
    private var selectedList: ArrayList<UtilityDTO> = arrayListOf()
    /**
     * Names of the earlier selection; setData matches server items by name because they are new
     * objects. For example, a passed-in "Music" makes the fetched item named "Music" start
     * checked.
     */
    private var selectedListString: ArrayList<String> = arrayListOf()

    private var mAdapter: AddInterestAdapter? = null

    override var getDataViewModel: GetDataViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments, selectedList stays empty and no item starts checked.
        bundle = arguments
        if (bundle != null) {
            // Expects a JSON array of UtilityDTO under the same key and format that the confirm
            // click writes, so a selection can go out and come back.
            val json = bundle!!.getString("json_data")
            val jsonArray = JSONArray(json)
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // UtilityDTO objects rather than generic maps.
            val type = object : TypeToken<ArrayList<UtilityDTO>>() {
            }.type
            selectedList = Gson().fromJson<ArrayList<UtilityDTO>>(jsonArray.toString(), type)
        }

        getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)
        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        mgr!!.showSoftInput(view, 0)

        // The observer is registered here, before getData runs in onViewCreated.
        initGetData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.add_interest, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            super.onViewCreated(view, savedInstanceState)

            // initView has to run before getData so that mAdapter exists when setData notifies it.
            initHeader()
            initView()
            getData()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns early when detached; onActivityResult calls this again to restore the header.
     */
    private fun initHeader() {
        if (activity == null)
            return

        val mainActivity = activity as MainActivity
        mainActivity.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        mainActivity.setHeaderVisibility(View.VISIBLE)
        mainActivity.setHeaderTitle(getString(R.string.add_interest))
    }

    private fun initView() {
        try {
            cvButton.setOnClickListener(this)
            tvRetry.setOnClickListener(this)
            ivSearch.setOnClickListener(this)

            setImageAdapter()

            // Rebuilt from selectedList each time the view is created.
            selectedListString.clear()
            for (r in selectedList) {
                selectedListString.add(r.name)
            }

            etSearch.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    try {
                        // Filtering is skipped until the adapter exists and data has arrived.
                        if (mAdapter == null)
                            return

                        if (list.isEmpty())
                            return

                        mAdapter!!.filter.filter(s.toString())

                        if (!TextUtils.isEmpty(s!!)) {
                            ivSearch.setImageResource(R.drawable.ic_search_bar)
                        } else {
                            ivSearch.setImageResource(R.drawable.ic_search_bar)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun afterTextChanged(s: Editable?) {

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setImageAdapter() {
        try {
            // Chips wrap onto rows from the top, and every item resolves to centre gravity within
            // its row.
            val layoutManager = ChipsLayoutManager.newBuilder(context)
                    .setChildGravity(Gravity.TOP)
                    .setScrollingEnabled(true)
                    .setGravityResolver { Gravity.CENTER }
                    .build()
            mAdapter = AddInterestAdapter(activity!!, list)
            rvList.layoutManager = layoutManager
            rvList.adapter = mAdapter
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called on first display and from Retry; opens the progress dialog, then asks the view model
     * for "interested-in" and forwards any extra arguments.
     */
    override fun getData(vararg data: String) {

        values.clear()
        values.put("token", appSession!!.user!!.token)
        checkPreGetData("interested-in")
        getDataViewModel!!.fetchData(values, appSession!!, utilities!!, "interested-in", *data)

    }

    override fun initGetData() {
        // Every result, success or failure, first closes the progress dialog via onPosGetData and
        // then takes one branch.
        getDataViewModel!!.successData.observe(this, Observer { liveDataResult: LiveDataResult ->
            onPosGetData(liveDataResult.requestType)
            if (liveDataResult.isSuccess) {
                setData(liveDataResult.result)
            } else {
                when (liveDataResult.errorType) {
                    // No connection: error panel with a Retry button that calls getData.
                    BaseInterface.NETWORK_ERROR -> {
                        showError(
                                getString(R.string.no_internet_connection),
                                resources.getString(R.string.network_error),
                                R.drawable.no_internet_connection,
                                getString(R.string.try_again)
                        )
                    }
                    // Missing user data gets a dialog rather than the panel, so no retry is
                    // offered.
                    BaseInterface.USER_INFO_MISSING -> {
                        dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.user_info_missing)
                        )
                    }
                    // A 400 shows the server's own message with no retry button.
                    400 -> {
                        showMessage(
                                getString(R.string.whoops),
                                liveDataResult.message,
                                R.drawable.no_record_found
                        )
                    }
                    BaseInterface.SERVER_ERROR -> {
                        showError(
                                getString(R.string.whoops),
                                resources.getString(R.string.server_error),
                                R.drawable.something_went_wrong,
                                getString(R.string.try_again)
                        )
                    }
                    // Starts BaseUrlTask and tells the user in a dialog; the list is not requested
                    // again here.
                    BaseInterface.BASE_URL_MISSING -> {
                        BaseUrlTask(activity!!).getData()
                        dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.server_error)
                        )
                    }
                    -1 -> {
                        showError(
                                getString(R.string.whoops),
                                getString(R.string.server_error),
                                R.drawable.something_went_wrong,
                                getString(R.string.try_again)
                        )
                    }
                }
            }
        })
    }

    /**
     * The panel has three states: loading (spinner only), error (image, texts and Retry) and
     * message (same but no Retry).
     */
    override fun showProgress() {
        llMessageMain.visibility = View.VISIBLE
        llLoading.visibility = View.VISIBLE
        ivErrorImage.visibility = View.GONE
        tvTitle.visibility = View.GONE
        tvMessage.visibility = View.GONE
        tvRetry.visibility = View.GONE
    }

    override fun showError(title: String, message: String, image: Int, action: String) {
        ivErrorImage.setImageResource(image)
        tvTitle.text = title
        tvMessage.text = message
        tvRetry.text = action

        llMessageMain.visibility = View.VISIBLE
        llLoading.visibility = View.GONE
        ivErrorImage.visibility = View.VISIBLE
        tvMessage.visibility = View.VISIBLE
        tvTitle.visibility = View.VISIBLE
        tvRetry.visibility = View.VISIBLE
    }

    override fun showMessage(title: String, message: String, image: Int) {
        ivErrorImage.setImageResource(image)
        tvTitle.text = title
        tvMessage.text = message

        llMessageMain.visibility = View.VISIBLE
        llLoading.visibility = View.GONE
        ivErrorImage.visibility = View.VISIBLE
        tvMessage.visibility = View.VISIBLE
        tvTitle.visibility = View.VISIBLE
        tvRetry.visibility = View.GONE
    }

    /**
     * Opens the progress dialog that onPosGetData dismisses once the result arrives.
     */
    override fun checkPreGetData(requestType: String) {
        dialogProgress(activity!!).show()
        dialogProgress(activity!!).show()
    }

    override fun onPosGetData(requestType: String) {
        dialogProgress(activity!!).dismiss()
    }

    /**
     * An empty result returns at once, leaving the list and the message panel as they were.
     */
    private fun setData(result: ResultDTO) {
        try {
            if (result.list.isEmpty())
                return

            list.clear()
            // The cast assumes the DTO list is an ArrayList of UtilityDTO.
            list.addAll(result.list as ArrayList<UtilityDTO>)

            // Only items whose name is in selectedListString are set checked; others keep the flag
            // parsed from the server.
            if (selectedList.isNotEmpty()) {
                for (r in list) {
                    if (selectedListString.contains(r.name))
                        r.isChecked = true
                }
            }

            mAdapter!!.notifyDataSetChanged()

            // Shows the content and hides the loading or message panel.
            scrollView.visibility = View.VISIBLE
            llMessageMain.visibility = View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View?) {
        when (v) {
            tvRetry -> {
                getData()
            }
            ivSearch -> {
                // The search icon clears the query, and the watcher then re-filters with an empty
                // string.
                etSearch.setText("")
            }
            // Confirm gathers every checked item in list into selectedList.
            cvButton -> {
                selectedList.clear()
                for (r in list) {
                    if (r.isChecked)
                        selectedList.add(r)
                }

                // A new bundle replaces the arguments bundle, so onDestroy sends the confirmed
                // selection instead of the original one.
                bundle = Bundle()
                bundle!!.putString("json_data", Gson().toJson(selectedList))

                // Leaving the screen leads to onDestroy, which delivers the result.
                activity!!.onBackPressed()
            }
        }
    }

    /**
     * Calls the target fragment's onActivityResult with RESULT_OK directly, only when a target and
     * a non-zero request code were set. If the user never confirmed, bundle is still the
     * arguments, so the caller gets its original selection back.
     */
    override fun onDestroy() {
        super.onDestroy()

        try {
            val resultIntent = Intent()
            resultIntent.putExtras(bundle)

            if (targetFragment != null && targetRequestCode != 0)
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, resultIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Restores this screen's header after a screen opened from here returns.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        initHeader()
    }
}
