/*
 * Fragment that loads one "pages" document of the type passed in its arguments and shows its HTML
 * content in a TextView. onCreate reads type and title and obtains the GetDataViewModel.
 * onViewCreated registers the LiveData observer before the first getData call, so that call's
 * result reaches it. Each request fills the values map, shows progress and calls fetchData. The
 * observer dismisses progress, then either renders the page or maps errorType onto a shared
 * message panel or a dialog, and the retry text repeats the request.
 */
package com.it.squads.ui

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.StartActivity
import com.it.squads.data.getdata.GetDataView
import com.it.squads.data.getdata.GetDataViewModel
import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.dto.ResultDTO
import com.it.squads.dto.UtilityDTO
import com.it.squads.tasks.BaseUrlTask
import com.it.squads.util.AppSession
import com.it.squads.util.Utilities
import com.it.squads.util.BaseInterface

class TCPP : BaseFragment(), View.OnClickListener, GetDataView {

    /**
     * Assigned in onCreate, so it is non-null by the time any view callback runs; every use
     * asserts that with !!.
     */
    override var getDataViewModel: GetDataViewModel? = null
    /**
     * Request parameters sent with fetchData, cleared and rebuilt on each getData so a retry sends
     * only the current type.
     */
    override val values: HashMap<String, String> = HashMap()
    /**
     * Both stay empty when the fragment has no arguments; title feeds the host header, type feeds
     * the request.
     */
    private var type: String = ""
    private var title: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = arguments
        // ViewModelProviders.of(this) scopes the view model to this fragment, so it outlives
        // configuration changes of the view.
        getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
        if (bundle != null) {
            // A bundle missing "type" or "title" makes the !! throw, so callers must supply both
            // keys.
            type = bundle!!.getString("type")!!
            title = bundle!!.getString("title")!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.tc_pp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)
        // initGetData must run before getData, otherwise the first result could be posted before
        // anyone observes it.
        initGetData()
        initHeader()
        initView()
        getData()
    }

    private fun initView() {
        // Stores the progress dialog in the inherited field; checkPreGetData and onPosGetData call
        // dialogProgress again rather than using this field.
        dialogProgress = dialogProgress(activity!!)
        // The retry text is the only view routed to onClick.
        view!!.findViewById<TextView>(R.id.tvRetry).setOnClickListener(this)
    }

    private fun initHeader() {
        // Any host other than StartActivity is cast to MainActivity, so hosting this fragment
        // elsewhere throws ClassCastException.
        if (activity == null) return
        if (activity is StartActivity) {
            val hostActivity = activity as StartActivity
            hostActivity.setHeaderVisibility(View.VISIBLE)
            hostActivity.setHeaderTitle(title)
        } else {
            val hostActivity = activity as MainActivity
            hostActivity.setHeaderVisibility(View.VISIBLE)
            hostActivity.setHeaderTitle(title)
        }
    }

    override fun onClick(v: View) {
        // Identity check against the retry view; clicks from any other view do nothing.
        if (v == view!!.findViewById<TextView>(R.id.tvRetry)) {
            getData()
        }
    }

    /*set tcpp data to view*/
    private fun setData(result: ResultDTO?) {
        // Requires a non-null result whose data is a UtilityDTO; anything else throws.
        val page = result!!.data as UtilityDTO
        // FROM_HTML_MODE_LEGACY exists only from API 24, so older devices use the one-argument
        // fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            view!!.findViewById<TextView>(R.id.tvTCPP).text =
                Html.fromHtml("" + page.content, Html.FROM_HTML_MODE_LEGACY)
        } else {
            view!!.findViewById<TextView>(R.id.tvTCPP).text =
                Html.fromHtml("" + page.content)
        }
        // Hides the loading or error panel once the content is in place.
        view!!.findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.GONE
    }

    /**
     * Extra strings pass straight through to fetchData; the retry click and onViewCreated call it
     * with none.
     */
    override fun getData(vararg data: String) {
        values.clear()
        values["type"] = type
        // Shows progress before the request starts; onPosGetData dismisses it when the result
        // arrives.
        checkPreGetData("pages")
        getDataViewModel!!.fetchData(values, appSession!!, utilities!!, "pages", *data)
    }

    /*initialize getDataViewModel observer*/
    override fun initGetData() {
        // The LiveData is observed with the view as owner, so it stays active only while the
        // view is started.
        getDataViewModel!!.successData.observe(viewLifecycleOwner, Observer<LiveDataResult> { result ->
            onPosGetData(result!!.requestType)
            // onPosGetData has already run at this point, so progress is dismissed on success and
            // on error alike.
            if (result.isSuccess) {
                setData(result.result)
            } else {
                // An errorType matching no branch leaves the screen unchanged apart from the
                // dismissed progress.
                when (result.errorType) {
                    -1 -> {
                        showError(
                            message = getString(R.string.server_error),
                            title = getString(R.string.whoops),
                            action = getString(R.string.try_again)
                        )
                    }
                    BaseInterface.NETWORK_ERROR -> {
                        showError(
                            getString(R.string.no_internet_connection),
                            resources.getString(R.string.network_error), R.drawable.something_went_wrong,
                            action = getString(R.string.try_again)
                        )
                    }
                    BaseInterface.SERVER_ERROR -> {
                        showError(
                            message = resources.getString(R.string.server_error),
                            title = getString(R.string.whoops),
                            action = getString(R.string.try_again)
                        )
                    }
                    // A 400 is shown as an empty result through showMessage, which hides the retry
                    // text.
                    400 -> showMessage(
                        message = resources.getString(R.string.no_record_found),
                        title = getString(R.string.whoops)
                    )
                    BaseInterface.BASE_URL_MISSING -> {
                        // Starts a base URL lookup and only informs the user; this fragment does
                        // not retry by itself.
                        BaseUrlTask(activity!!).getData()
                        dialogOK(
                            activity!!, resources.getString(R.string.whoops),
                            resources.getString(R.string.server_error)
                        )
                    }
                    BaseInterface.USER_INFO_MISSING -> {
                        dialogOK(
                            activity!!, resources.getString(R.string.whoops),
                            resources.getString(R.string.user_info_missing)
                        )
                    }
                }
            }
        })
    }

    override fun showProgress() {
        // Shows the panel with just the loading row; image, title, message and retry are hidden
        // until a result arrives.
        view!!.findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.llLoading).visibility = View.VISIBLE
        view!!.findViewById<ImageView>(R.id.ivErrorImage).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.tvMessage).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.tvRetry).visibility = View.GONE
    }

    /**
     * Fills and shows the full panel, including the retry text labelled with action, which calls
     * getData when tapped.
     */
    override fun showError(title: String, message: String, image: Int, action: String) {
        view!!.findViewById<ImageView>(R.id.ivErrorImage).setImageResource(image)
        view!!.findViewById<TextView>(R.id.tvTitle).text = title
        view!!.findViewById<TextView>(R.id.tvMessage).text = message
        view!!.findViewById<TextView>(R.id.tvRetry).text = action
        view!!.findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.llLoading).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.ivErrorImage).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.tvMessage).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.tvRetry).visibility = View.VISIBLE
    }

    /**
     * Same panel as showError but with the retry text hidden, so the user cannot refetch from
     * here.
     */
    override fun showMessage(title: String, message: String, image: Int) {
        view!!.findViewById<ImageView>(R.id.ivErrorImage).setImageResource(image)
        view!!.findViewById<TextView>(R.id.tvTitle).text = title
        view!!.findViewById<TextView>(R.id.tvMessage).text = message
        view!!.findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.llLoading).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.ivErrorImage).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.tvMessage).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.tvRetry).visibility = View.GONE
    }

    override fun checkPreGetData(requestType: String) {
        dialogProgress(activity!!).show()
        dialogProgress(activity!!).show()
    }

    override fun onPosGetData(requestType: String) {
        dialogProgress(activity!!).dismiss()
    }


    /**
     * Re-applies header visibility and title when a result comes back to this fragment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (activity == null) return
        initHeader()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A request code of 0 counts as no caller; otherwise the target fragment receives
        // RESULT_OK with an empty Intent when this fragment is destroyed.
        if (targetFragment != null && targetRequestCode != 0) {
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
        }
    }
}
