/*
 * Shows an "about" screen: it fetches the "about-app" record through GetDataViewModel, fills the
 * address, website, phone and mail cards, and turns taps on them into map, browser, dialer or
 * email intents. onViewCreated sets up the session helpers, the LiveData observer, the header and
 * the views before the first fetch runs. Each fetch opens a progress dialog in checkPreGetData,
 * and the observer closes it before it either fills the cards through setData or sends the error
 * code to showError, showMessage or a dialog. aboutDTO is the state the click handlers share, and
 * it is set only after a successful result.
 */
package com.it.squads.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.data.getdata.GetDataView
import com.it.squads.data.getdata.GetDataViewModel
import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.dto.AboutDTO
import com.it.squads.dto.ResultDTO
import com.it.squads.tasks.BaseUrlTask
import com.it.squads.util.AppSession
import com.it.squads.util.BaseInterface
import com.it.squads.util.Utilities

class AboutApp: BaseFragment(), View.OnClickListener, GetDataView {

    /**
     * Request parameters for fetchData, emptied at the start of every getData call so values from
     * one request do not carry into the next.
     */
    override val values: HashMap<String, String> = HashMap()
    override var getDataViewModel: GetDataViewModel? = null
    /**
     * Stays null until setData stores a successful result, and every card click handler
     * dereferences it with !!.
     */
    private var aboutDTO: AboutDTO? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built in onCreate and scoped to the fragment, so it outlives view recreation;
        // initGetData and getData both need it to be non-null.
        getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.about_app, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        appSession = AppSession.getInstance(requireActivity())
        utilities = Utilities.getInstance(requireActivity())
        // The order matters: the observer must be registered and initView must create
        // dialogProgress before getData shows that dialog, and getData needs appSession and
        // utilities to be set first.
        initGetData()
        initHeader()
        initView()
        getData()
    }

    private fun initView() {
        dialogProgress = dialogProgress(requireActivity())
        requireView().findViewById<TextView>(R.id.tvRetry).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.cvAddress).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.cvPhone).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.cvWebsite).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.cvMail).setOnClickListener(this)
    }

    private fun initHeader() {
        (activity as MainActivity).setHeaderVisibility(View.VISIBLE)
        (activity as MainActivity).setHeaderTitle(resources.getString(R.string.about))
    }

    override fun onClick(view: View) {
        // Each branch matches the clicked view by comparing it with a fresh findViewById lookup,
        // so it works only for the ids wired in initView.
        if (view == requireView().findViewById<TextView>(R.id.tvRetry))
            getData()
        else {
            if (view == requireView().findViewById<CardView>(R.id.cvAddress))
                // Builds a geo URI from the stored coordinates, for example latitude 12.5 and
                // longitude 77.6 give "geo:12.5,77.6", and setPackage sends it only to the Google
                // Maps app.
                requireActivity().startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("geo:${aboutDTO!!.latitude},${aboutDTO!!.longitude}"
                    )).setPackage("com.google.android.apps.maps"))
            else if (view == requireView().findViewById<CardView>(R.id.cvWebsite))
                requireActivity().startActivity(Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(if (aboutDTO!!.website.startsWith("http://")
                        || aboutDTO!!.website.startsWith("https://"))
                        aboutDTO!!.website else "http://${aboutDTO!!.website}")))
            else if (view == requireView().findViewById<CardView>(R.id.cvPhone)) {
                if (!checkPermission(arrayOf(Manifest.permission.CALL_PHONE),
                        arrayOf(BaseInterface.PHONE_CALLS)))
                    // Stops without dialing when checkPermission reports that CALL_PHONE is not
                    // granted, so the user has to tap the card again once it is granted.
                    return
                requireActivity().startActivity(Intent(Intent.ACTION_CALL,
                    Uri.parse("tel:${aboutDTO!!.mobile}")))
            } else if (view == requireView().findViewById<CardView>(R.id.cvMail))
                // The mail card sends the one stored address, with the fixed subject "Contact".
                composeEmail(arrayOf(aboutDTO!!.email), "Contact")
        }
    }

    private fun composeEmail(addresses: Array<String>, subject: String) {
        // ACTION_SENDTO with a bare "mailto:" URI limits the choice to email apps, and the address
        // and subject go in as extras.
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, addresses)
            putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        // When no app can handle the intent, the tap does nothing and shows no message.
        if (intent.resolveActivity(requireActivity().packageManager) != null)
            requireActivity().startActivity(intent)
    }

    private fun setData(result: ResultDTO?) {
        // Shows the content scroll view and hides the loading and error panel before the fields
        // are filled in.
        requireView().findViewById<ScrollView>(R.id.llMain).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.GONE
        // Keeps the result for the click handlers, so a result whose data is not an AboutDTO would
        // fail this cast.
        aboutDTO = result!!.data as AboutDTO
        requireView().findViewById<TextView>(R.id.tvAddress).text = aboutDTO!!.address
        requireView().findViewById<TextView>(R.id.tvWebsite).text = aboutDTO!!.website
        requireView().findViewById<TextView>(R.id.tvPhone).text = aboutDTO!!.mobile
        requireView().findViewById<TextView>(R.id.tvMail).text = aboutDTO!!.email
    }

    override fun getData(vararg data: String) {
        values.clear()
        // The same "about-app" request type goes to checkPreGetData, which opens the progress
        // dialog, and to fetchData, and data is passed through as extra arguments.
        checkPreGetData("about-app")
        getDataViewModel!!.fetchData(values, appSession!!, utilities!!,
            "about-app", *data)
    }

    override fun initGetData() {
        // Tied to viewLifecycleOwner, so the observer is removed when the view is destroyed. Every
        // result, success or failure, first dismisses the progress dialog through onPosGetData.
        getDataViewModel!!.successData.observe(viewLifecycleOwner, Observer<LiveDataResult> { result ->
            onPosGetData(result!!.requestType)
            if (result.isSuccess)
                setData(result.result)
            else {
                // Error codes: -1/404 server failure, 400 empty result, 3 no network,
                // 4 missing user info, 5 base URL refresh needed
                when (result.errorType) {
                    -1 -> showError(getString(R.string.whoops),
                        getString(R.string.server_error), action = getString(R.string.try_again))
                    // An empty result goes to showMessage, which leaves out the retry button,
                    // while the server and network errors use showError with a retry action.
                    400 -> showMessage(getString(R.string.whoops),
                        resources.getString(R.string.no_record_found))
                    BaseInterface.SERVER_ERROR -> showError(getString(R.string.whoops),
                        resources.getString(R.string.server_error), action = getString(R.string.try_again))
                    BaseInterface.NETWORK_ERROR -> showError(getString(R.string.no_internet_connection),
                        resources.getString(R.string.network_error), R.drawable.something_went_wrong,
                        getString(R.string.try_again))
                    BaseInterface.USER_INFO_MISSING -> dialogOK(requireActivity(), resources.getString(R.string.whoops),
                        resources.getString(R.string.user_info_missing))
                    // Starts BaseUrlTask and at the same time shows a server-error dialog, and
                    // this branch does not fetch again.
                    BaseInterface.BASE_URL_MISSING -> {
                        BaseUrlTask(requireActivity()).getData()
                        dialogOK(requireActivity(), resources.getString(R.string.whoops),
                            resources.getString(R.string.server_error))
                    }
                }
            }
        })
    }

    /**
     * Uses the shared message panel to show the loading view, hiding the image, the texts and the
     * retry button until showError or showMessage takes over.
     */
    override fun showProgress() {
        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llLoading).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ivErrorImage).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvMessage).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvRetry).visibility = View.GONE
    }

    /**
     * Shows every part of the message panel, including tvRetry with the action label, and tapping
     * it calls getData again through onClick.
     */
    override fun showError(title: String, message: String, image: Int, action: String) {
        requireView().findViewById<ImageView>(R.id.ivErrorImage).setImageResource(image)
        requireView().findViewById<TextView>(R.id.tvTitle).text = title
        requireView().findViewById<TextView>(R.id.tvMessage).text = message
        requireView().findViewById<TextView>(R.id.tvRetry).text = action
        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llLoading).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.ivErrorImage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvMessage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvRetry).visibility = View.VISIBLE
    }

    /**
     * Same layout as showError, but tvRetry stays hidden, so the user cannot retry from here.
     */
    override fun showMessage(title: String, message: String, image: Int) {
        requireView().findViewById<ImageView>(R.id.ivErrorImage).setImageResource(image)
        requireView().findViewById<TextView>(R.id.tvTitle).text = title
        requireView().findViewById<TextView>(R.id.tvMessage).text = message
        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llLoading).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.ivErrorImage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvMessage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvRetry).visibility = View.GONE
    }

    override fun checkPreGetData(requestType: String) {
        // Shown before each fetch and closed in onPosGetData, so the two calls work as a pair
        // around every request.
        dialogProgress!!.show()
    }

    override fun onPosGetData(requestType: String) {
        dialogProgress!!.dismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When the fragment is no longer attached, it returns before initHeader would cast a null
        // activity.
        if (activity == null)
            return
        // Sets the header again after another screen returns a result, since that screen may have
        // changed the header title or visibility.
        initHeader()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Let the calling fragment know this screen was closed
        try {
            if (targetFragment != null && targetRequestCode != 0)
                // Passes Activity.RESULT_OK with an empty Intent. A request code of 0 is treated
                // as "no result wanted" and skipped.
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
        } catch (e: Exception) {
            // A failure while notifying the target fragment is only printed, so closing this
            // screen still goes ahead.
            e.printStackTrace()
        }
    }
}
