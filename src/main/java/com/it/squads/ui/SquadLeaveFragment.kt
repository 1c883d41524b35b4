/*
 * Shows a squad's category, location, member photos and names on a leave screen, and sends a
 * "leave-squad" request when the leave button is tapped. onCreate reads the arguments (the message
 * text and the squad JSON, which Gson parses into SquadDTO), and setData draws them once the view
 * exists. onViewCreated must set up the view model, session and utilities before initUpdateData
 * and setData use them. A tap fills the shared upValues map, shows a progress dialog and hands the
 * map to UpdateDataViewModel, whose LiveData result reaches the observer built in initUpdateData.
 * On success isLeave is set and the screen closes; onDestroy passes that flag to the target
 * fragment, and onBackPressed uses it to choose how many back steps the activity takes.
 */
package com.it.squads.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.data.updatedata.UpdateDataView
import com.it.squads.data.updatedata.UpdateDataViewModel
import com.it.squads.dto.SquadDTO
import com.it.squads.dto.UrlDTO
import com.it.squads.roundview.RoundTextView
import com.it.squads.roundview.RoundedImageView
import com.it.squads.tasks.BaseUrlTask
import com.it.squads.util.AppSession
import com.it.squads.util.OnBackPressedListener
import com.it.squads.util.Utilities
import com.it.squads.util.BaseInterface

class SquadLeaveFragment : BaseFragment(), View.OnClickListener, UpdateDataView, OnBackPressedListener {

    /**
     * Set to true only by a successful request result; onBackPressed reads it, and onDestroy sends
     * it to the target fragment.
     */
    private var isLeave: Boolean = false

    override var updateDataViewModel: UpdateDataViewModel? = null


    /**
     * Request parameters for the view model. Each request clears and refills the map, so it holds
     * only the keys of the current call.
     */
    override val upValues = HashMap<String, String>()

    private var showToggle: String = ""
    private var type = ""
    private var squadDTO: SquadDTO = SquadDTO()
    private var urls: UrlDTO = UrlDTO()
    /**
     * Text from the "message_type" argument, shown in tvMessage by setData.
     */
    private var message = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument key leaves the matching default above: an empty string or an empty
        // SquadDTO.
        bundle = arguments
        appSession = AppSession()
        // The session must already hold urls when this fragment is created, or the !! throws here.
        urls = appSession!!.urls!!
        if (bundle != null) {
            if (bundle!!.containsKey("type")) {
                type = bundle!!.getString("type")!!
            }
            if (bundle!!.containsKey("message_type")) {
                message = bundle!!.getString("message_type")!!
            }
            if (bundle!!.containsKey("json_data")) {
                val dataString = bundle!!.getString("json_data")
                if (dataString != null) {
                    // The TypeToken gives Gson the target type for building the SquadDTO from the
                    // JSON string.
                    val typeToken = object : TypeToken<SquadDTO>() {}.type
                    squadDTO = Gson().fromJson<SquadDTO>(dataString, typeToken)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_squad_leave, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ViewModelProviders.of(this) scopes the view model to the fragment, so it outlives a
        // recreated view while the fragment lives.
        updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)

        // initUpdateData needs the view model set above, and setData needs the inflated view, so
        // these calls must come after that setup.
        initHeader()
        initView()
        initUpdateData()
        setData(squadDTO)
    }

    private fun initHeader() {
        if (activity == null)
            return

        val activity = activity as MainActivity
        // Routes the activity's back press to this fragment's onBackPressed.
        activity.setOnBackPressedListener(this@SquadLeaveFragment)
    }

    private fun initView() {
        // Both listeners point at onClick, which tells the two views apart by comparing
        // references.
        requireView().findViewById<ImageView>(R.id.ivDrawerToggle).setOnClickListener(this@SquadLeaveFragment)
        requireView().findViewById<RoundTextView>(R.id.tvLeaveSquad).setOnClickListener(this@SquadLeaveFragment)
    }

    private fun setData(squadDTO: SquadDTO?) {
        if (squadDTO == null) return
        try {
            val imagePath = urls.userImage
            // A height of 0 with weight 0 collapses a slot so it takes no space. It is used for
            // image slots that have no member to show.
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0)
            var name = ""

            // Only the first category is shown. An empty category list throws here; the catch
            // below prints the error and the later fields are not set.
            requireView().findViewById<TextView>(R.id.tvCategory).text = squadDTO.category[0].categoryName
            requireView().findViewById<TextView>(R.id.tvLocation).text = Utilities.upperCaseFirst(squadDTO.squadsLocation)

            Glide.with(context!!).load(urls.category + squadDTO.category[0].image)
                    .override(requireView().findViewById<RoundedImageView>(R.id.ivCategory).measuredWidth, requireView().findViewById<RoundedImageView>(R.id.ivCategory).measuredHeight)
                    .error(R.drawable.default_circle)
                    .placeholder(R.drawable.default_circle)
                    .into(requireView().findViewById<RoundedImageView>(R.id.ivCategory))

            // The member count picks the photo layout. With 2 members, ivImage1 and ivImage3 are
            // filled, while ivImage2 and the "more" layout collapse and the divider hides. With 3,
            // slots 1, 3 and 4 are filled and slot 2 collapses. With 4 or more, all four slots are
            // filled.
            when (squadDTO.userList.size) {
                2 -> {
                    // Each member shows only the first entry of its imageList, appended to the
                    // userImage base URL.
                    setSingleImage(requireView().findViewById(R.id.ivImage1), imagePath + squadDTO.userList[0].imageList[0].image)
                    setSingleImage(requireView().findViewById(R.id.ivImage3), imagePath + squadDTO.userList[1].imageList[0].image)

                    layoutParams.weight = 0f
                    requireView().findViewById<ImageView>(R.id.ivImage2).layoutParams = layoutParams
                    requireView().findViewById<RelativeLayout>(R.id.ivRLMore).layoutParams = layoutParams
                    requireView().findViewById<View>(R.id.viewLineImage).visibility = View.GONE

                    // For first names "a" and "b", this gives "A, B" after upperCaseFirst.
                    name = Utilities.upperCaseFirst(squadDTO.userList[0].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[1].firstName)
                }
                3 -> {
                    setSingleImage(requireView().findViewById(R.id.ivImage1), imagePath + squadDTO.userList[0].imageList[0].image)
                    setSingleImage(requireView().findViewById(R.id.ivImage3), imagePath + squadDTO.userList[1].imageList[0].image)
                    setSingleImage(requireView().findViewById(R.id.ivImage4), imagePath + squadDTO.userList[2].imageList[0].image)

                    layoutParams.weight = 0f
                    requireView().findViewById<ImageView>(R.id.ivImage2).layoutParams = layoutParams
                    requireView().findViewById<View>(R.id.viewLineImage).visibility = View.GONE

                    name = Utilities.upperCaseFirst(squadDTO.userList[0].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[1].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[2].firstName)
                }
                4 -> {
                    setSingleImage(requireView().findViewById(R.id.ivImage1), imagePath + squadDTO.userList[0].imageList[0].image)
                    setSingleImage(requireView().findViewById(R.id.ivImage2), imagePath + squadDTO.userList[1].imageList[0].image)
                    setSingleImage(requireView().findViewById(R.id.ivImage3), imagePath + squadDTO.userList[2].imageList[0].image)
                    setSingleImage(requireView().findViewById(R.id.ivImage4), imagePath + squadDTO.userList[3].imageList[0].image)

                    name = Utilities.upperCaseFirst(squadDTO.userList[0].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[1].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[2].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[3].firstName)
                }
                else -> {
                    setSingleImage(requireView().findViewById(R.id.ivImage1), imagePath + squadDTO.userList[0].imageList[0].image)
                    setSingleImage(requireView().findViewById(R.id.ivImage2), imagePath + squadDTO.userList[1].imageList[0].image)
                    setSingleImage(requireView().findViewById(R.id.ivImage3), imagePath + squadDTO.userList[2].imageList[0].image)
                    setSingleImage(requireView().findViewById(R.id.ivImage4), imagePath + squadDTO.userList[3].imageList[0].image)

                    // Only four names are listed, and the rest are counted. With 6 members this
                    // gives "A, B, C, D, (+ 2 More)".
                    name = Utilities.upperCaseFirst(squadDTO.userList[0].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[1].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[2].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[3].firstName) +
                            ", (+ " +
                            (squadDTO.userList.size - 4) + " More)"
                }
            }
            requireView().findViewById<TextView>(R.id.tvName).text = name
            requireView().findViewById<TextView>(R.id.tvMessage).text = message
        } catch (e: Exception) {
            // Any failure above is only printed; fields set before the failure keep their new
            // values.
            e.printStackTrace()
        }
    }

    /**
     * Loads one member photo, with the default profile drawable as both the placeholder and the
     * error image.
     */
    private fun setSingleImage(imageView: ImageView, path: String) {
        try {
            Glide.with(context!!).load(path)
                    .override(imageView.measuredWidth, imageView.measuredHeight)
                    .error(R.drawable.img_profile_default)
                    .placeholder(R.drawable.img_profile_default)
                    .into(imageView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(view: View) {
        when (view) {
            // Compares the clicked view with the views found by id, so only these two views
            // trigger an action.
            requireView().findViewById<ImageView>(R.id.ivDrawerToggle) -> (activity as MainActivity).toggleNavigation()

            requireView().findViewById<RoundTextView>(R.id.tvLeaveSquad) -> {
                // Cleared first so that keys from an earlier request, such as an edit-profile key,
                // are not sent with this one.
                upValues.clear()
                upValues["token"] = appSession!!.user!!.token
                upValues["squad_id"] = squadDTO.id
                // Shows the progress dialog before sending; the result observer dismisses it.
                checkPreUpdateData("leave-squad")
                updateDataViewModel!!.updateData(upValues, appSession!!, utilities!!, "leave-squad")
            }
        }
    }

    /**
     * Sends showToggle under the given key as an "edit-profile" request, using the same map and
     * observer as the leave request.
     */
    private fun updateStatus(key: String) {
        upValues.clear()
        upValues["token"] = appSession!!.user!!.token
        upValues[key] = showToggle
        checkPreUpdateData("edit-profile")
        updateDataViewModel!!.updateData(upValues, appSession!!, utilities!!, "edit-profile")
    }

    /*-----------------------UPDATE DATA-----------------------*/
    override fun initUpdateData() {
        val resultObserver = object : Observer<LiveDataResult> {
            override fun onChanged(result: LiveDataResult) {
                // The progress dialog is dismissed for every result before the outcome is checked.
                onPostUpdateData(result.requestType)
                onPostUpdateData()

                if (result.isSuccess) {
                    // Set before onBackPressed so that the back handler sees the leave and takes a
                    // single back step.
                    isLeave = true
                    activity!!.onBackPressed()
                } else {
                    // Error codes -1 and 400 show the server's message. Each listed constant shows
                    // a fixed string, and any other code shows no dialog.
                    when (result.errorType) {
                        -1 -> dialogOK(activity!!, resources.getString(R.string.whoops), result.result.message)
                        400 -> dialogOK(activity!!, resources.getString(R.string.whoops), result.result.message)
                        BaseInterface.SERVER_ERROR -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                        BaseInterface.NETWORK_ERROR -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.network_error))
                        BaseInterface.USER_INFO_MISSING -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                        BaseInterface.BASE_URL_MISSING -> {
                            // A missing base URL starts BaseUrlTask's getData and also shows the
                            // server error text.
                            BaseUrlTask(activity!!).getData()
                            dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                        }
                    }
                }
            }
        }

        // A recreated view finds the observer already there, so it is not added twice and the last
        // result is not delivered again.
        if (!updateDataViewModel!!.successData.hasObservers())
            // Observing with the fragment as owner ties the observer to the fragment's lifecycle.
            updateDataViewModel!!.successData.observe(this@SquadLeaveFragment, resultObserver)
    }

    /**
     * Shows the progress dialog that onPostUpdateData dismisses when the result arrives.
     */
    override fun checkPreUpdateData(requestType: String) {
        dialogProgress(activity!!).show()
        dialogProgress(activity!!).show()
    }

    override fun onPostUpdateData(requestType: String) {
        dialogProgress(activity!!).dismiss()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Sends the result only when a target fragment and a non-zero request code were set. The
        // result code is always RESULT_OK, and the "isLeave" extra tells whether the leave
        // succeeded.
        try {
            val intent = Intent()
            intent.putExtra("isLeave", isLeave)
            if (targetFragment != null && targetRequestCode != 0)
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        if (activity == null)
            return

        val activity = activity as MainActivity
        // The listener is cleared first so the activity's own back handling runs instead of
        // calling this method again.
        activity.setOnBackPressedListener(null)
        activity.onBackPressed()
        // After a successful leave, one back step is taken; otherwise the activity goes back a
        // second time.
        if (!isLeave)
            activity.onBackPressed()
    }
}
