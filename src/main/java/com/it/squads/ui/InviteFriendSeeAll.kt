/*
 * Row taps arrive at onClickCallbackType, which sends a request through UpdateDataViewModel via
 * update; the result returns through the observer set up in initUpdateData, which either refetches
 * the request list when type is empty or edits the tapped row held in selected and rebinds.
 * Fetches go through GetDataViewModel and land in the observer from initGetData. The panel
 * llMessageMain serves as loading, empty and error view, shown in place of rvList.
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
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.adapter.ContactUserAdapterSee
import com.it.squads.adapter.FriendAdapter
import com.it.squads.adapter.FriendAdapterSee
import com.it.squads.chat.SingleChat
import com.it.squads.data.getdata.GetDataView
import com.it.squads.data.getdata.GetDataViewModel
import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.data.updatedata.UpdateDataView
import com.it.squads.data.updatedata.UpdateDataViewModel
import com.it.squads.dialog.DialogConfirm
import com.it.squads.dto.ChatDTO
import com.it.squads.dto.UserDTO
import com.it.squads.tasks.BaseUrlTask
import com.it.squads.util.AppSession
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.Utilities
import com.it.squads.util.BaseInterface

/**
 * The "see all" list opened from InviteFriend. Without a type it fetches "friend-list" and shows the
 * friend requests; "my_friend" shows MainActivity.myFriendList; "invite-friend-list" shows json_data.
 */
class InviteFriendSeeAll : BaseFragment(), View.OnClickListener, GetDataView, UpdateDataView {

    /**
     * Request parameters for fetches; getData clears them before each call.
     */
    override var values: HashMap<String, String> = HashMap()
    override var getDataViewModel: GetDataViewModel? = null
    /**
     * Parameters of the running update; update clears and refills them each time.
     */
    override var upValues: HashMap<String, String> = HashMap()
    override var updateDataViewModel: UpdateDataViewModel? = null

    /**
     * Empty unless the arguments carry "type"; an empty type means the friend-request mode and is
     * checked again when rows are tapped and when updates finish.
     */
    private var type: String = ""
    /**
     * Passed to each adapter; onClickCallbackType casts the tapped entry back to UserDTO by
     * position.
     */
    private val list = ArrayList<Any>()
    /** The row whose update request is running. */
    private var selected: UserDTO? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Exceptions during setup are printed and not rethrown.
        try {
            super.onCreate(savedInstanceState)
            bundle = arguments
            // ViewModelProviders.of(this) scopes both view models to this fragment, so they
            // outlive its configuration changes.
            getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
            updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
            appSession = AppSession.getInstance(activity!!)
            utilities = Utilities.getInstance(activity!!)
            if (bundle != null && bundle!!.containsKey("type")) type = bundle!!.getString("type")!!
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.invite_friend_see_all, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both observers are registered before the first fetch or update can start.
        initGetData()
        initUpdateData()
        initHeader()
        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvRetry).setOnClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.rvList).layoutManager = LinearLayoutManager(activity)
        dialogProgress = dialogProgress(activity!!)

        when (type) {
            "my_friend" -> {
                requireView().findViewById<TextView>(R.id.tvTitleHeader).text = getString(R.string.friends)
                // Takes the friends MainActivity already holds into list; no fetch is made in this
                // mode.
                list.addAll((activity as MainActivity).myFriendList)
                setAdapter(FriendAdapter(activity!!, list).apply { setOnClickCallback(onClickCallbackType) })
            }
            "invite-friend-list" -> {
                requireView().findViewById<TextView>(R.id.tvTitleHeader).text = getString(R.string.contacts_using_squads)
                // json_data is a JSON array of UserDTO; the TypeToken keeps the element type Gson
                // needs to build UserDTO objects rather than maps.
                list.addAll(Gson().fromJson<ArrayList<UserDTO>>(bundle!!.getString("json_data"), object : TypeToken<ArrayList<UserDTO>>() {}.type))
                setAdapter(ContactUserAdapterSee(activity!!, list).apply { setOnClickCallback(onClickCallbackType) })
            }
            else -> getData()
        }
    }

    private fun initHeader() {
        // Returns when detached, since the header calls need MainActivity.
        if (activity == null) return
        (activity as MainActivity).setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        (activity as MainActivity).setHeaderVisibility(View.GONE)
    }

    /**
     * Used both for a new adapter and to rebind the current one after an update, so the empty
     * message also appears once unfriend removes the last row.
     */
    private fun setAdapter(adapter: RecyclerView.Adapter<*>) {
        requireView().findViewById<RecyclerView>(R.id.rvList).adapter = adapter
        if (list.isEmpty()) {
            showMessage(getString(R.string.whoops), getString(R.string.name_not_found), R.drawable.no_record_found)
        } else {
            requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rvList).visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View?) {
        // Matches by equality against the two views looked up again, so clicks from any other view
        // are ignored.
        when (v) {
            requireView().findViewById<ImageView>(R.id.ivBack) -> activity!!.onBackPressed()
            // Retry always refetches friend-list, whichever mode the screen is in.
            requireView().findViewById<TextView>(R.id.tvRetry) -> getData()
        }
    }

    /** Row actions, as InviteFriend handles them for its friend, request and contact rows. */
    private val onClickCallbackType = OnClickListenerApp.OnClickCallbackType { _, callFrom, position ->
        val dto = list[position] as UserDTO
        // Each action names its request type and fields; the tapped row is kept in selected so the
        // update observer can change it.
        when (callFrom) {
            "accepted", "rejected" -> update("update-invitation-status", dto, "status" to callFrom, "invitation_id" to dto.id)
            "deleted" -> DialogConfirm(activity!!, getString(R.string.are_you_sure_you_want_to_unsend),
                object : DialogConfirm.OnDialogConfirmListener {
                    override fun onYes() {
                        // Rows in the contacts mode carry the invitation in invitationID; other
                        // rows use their own id.
                        val invitationId = if (type == "invite-friend-list") dto.invitationID else dto.id
                        update("update-invitation-status", dto, "status" to "deleted", "invitation_id" to invitationId)
                    }

                    override fun onNo() {}
                }).show()
            "add_fremd" -> update("send-invitation", dto, "to_id" to dto.id)
            "unfriend" -> update("unfriend", dto, "_id" to dto.id, "invitation_id" to dto.invitationID)
            "new_message" -> {
                // The chat screen receives the other user as a ChatDTO: first image, capitalised
                // full name and user id.
                val chatDTO = ChatDTO()
                chatDTO.fromImage = dto.imageList[0].image
                chatDTO.fromName = Utilities.upperCaseFirst("${dto.firstName} ${dto.lastName}")
                chatDTO.fromId = dto.userId
                openFragment(SingleChat(), "SingleChat", Gson().toJson(chatDTO), "user")
            }
            "image" -> {
                // Request rows carry the other user's id in user_id.
                if (type.isEmpty()) dto.id = dto.userId
                openFragment(UserProfile(), "UserProfile", Gson().toJson(dto), "other")
            }
        }
    }

    /**
     * Adds next over this fragment without removing it, with this fragment as target under code
     * 9090; onActivityResult here re-applies the header whenever a target callback arrives.
     */
    private fun openFragment(next: BaseFragment, tag: String, json: String, openType: String) {
        // Replaces the shared bundle field, so afterwards it no longer holds this fragment's own
        // arguments.
        bundle = Bundle()
        fragment = next
        bundle!!.putString("json_data", json)
        bundle!!.putString("type", openType)
        fragment!!.arguments = bundle
        fragment!!.setTargetFragment(this, 9090)
        addFragmentWithoutRemove(R.id.container, fragment!!, tag)
    }

    private fun update(requestType: String, dto: UserDTO, vararg fields: Pair<String, String>) {
        // Each update overwrites selected, so only the latest request's row is changed when a
        // result arrives.
        selected = dto
        upValues.clear()
        // Every request starts with the session token; appSession must hold a logged-in user here.
        upValues["token"] = appSession!!.user!!.token
        upValues.putAll(fields)
        checkPreUpdateData(requestType)
        updateDataViewModel!!.updateData(upValues, appSession!!, utilities!!, requestType)
    }

    override fun getData(vararg data: String) {
        values.clear()
        values["token"] = appSession!!.user!!.token
        // One page of up to 100 entries from the start; no further pages are requested.
        values["limit"] = "100"
        values["offset"] = "0"
        checkPreGetData("friend-list")
        // Extra arguments given to getData are forwarded to the view model unchanged.
        getDataViewModel!!.fetchData(values, appSession!!, utilities!!, "friend-list", *data)
    }

    override fun initGetData() {
        getDataViewModel!!.successData.observe(this, Observer<LiveDataResult> { res ->
            onPosGetData(res!!.requestType)
            if (res.isSuccess) {
                // Clearing first keeps a retry or refetch from appending duplicates of the rows
                // already shown.
                list.clear()
                list.addAll(res.result.subList)
                // FriendAdapterSee copies the list it is given, so each result gets a new adapter.
                setAdapter(FriendAdapterSee(activity!!, list).apply { setOnClickCallback(onClickCallbackType) })
            } else {
                when (res.errorType) {
                    // 400 and -1 show the server's message without retry; network errors and
                    // unlisted codes offer retry through tvRetry.
                    400, -1 -> showMessage(getString(R.string.whoops), res.result.message, R.drawable.no_record_found)
                    BaseInterface.NETWORK_ERROR -> showError(getString(R.string.no_internet_connection), getString(R.string.network_error),
                        R.drawable.no_internet_connection, getString(R.string.try_again))
                    BaseInterface.USER_INFO_MISSING -> dialogOK(activity!!, getString(R.string.whoops), getString(R.string.user_info_missing))
                    BaseInterface.BASE_URL_MISSING -> {
                        BaseUrlTask(activity!!).getData()
                        dialogOK(activity!!, getString(R.string.whoops), getString(R.string.server_error))
                    }
                    else -> showError(getString(R.string.whoops), getString(R.string.server_error),
                        R.drawable.something_went_wrong, getString(R.string.try_again))
                }
            }
        })
    }

    override fun initUpdateData() {
        updateDataViewModel!!.successData.observe(this, Observer<LiveDataResult> { res ->
            onPostUpdateData(res!!.requestType)
            if (res.isSuccess) {
                (activity as MainActivity).showSnackBar(res.result.message)
                // In request mode the changed list is fetched again from the server; the other
                // modes edit the tapped row locally.
                if (type.isEmpty()) {
                    getData()
                } else {
                    // Only unfriend removes the row; every other request updates isSent on the row
                    // in place, a deleted invitation counting as not sent.
                    when (res.requestType) {
                        "send-invitation" -> selected!!.isSent = "yes"
                        "unfriend" -> list.remove(selected!!)
                        else -> selected!!.isSent = "no"
                    }
                    // Setting the adapter again rebinds every row.
                    setAdapter(requireView().findViewById<RecyclerView>(R.id.rvList).adapter!!)
                }
            } else {
                when (res.errorType) {
                    // Update failures are reported in a dialog rather than the message panel, so
                    // the list stays visible.
                    400, -1 -> dialogOK(activity!!, getString(R.string.whoops), res.result.message)
                    BaseInterface.NETWORK_ERROR -> dialogOK(activity!!, getString(R.string.whoops), getString(R.string.network_error))
                    BaseInterface.USER_INFO_MISSING -> dialogOK(activity!!, getString(R.string.whoops), getString(R.string.user_info_missing))
                    BaseInterface.BASE_URL_MISSING -> {
                        BaseUrlTask(activity!!).getData()
                        dialogOK(activity!!, getString(R.string.whoops), getString(R.string.server_error))
                    }
                    else -> dialogOK(activity!!, getString(R.string.whoops), getString(R.string.server_error))
                }
            }
        })
    }

    override fun showProgress() {
        // The loading state reuses the message panel with only the spinner visible, and the list
        // keeps its visibility.
        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llLoading).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ivErrorImage).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvMessage).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvRetry).visibility = View.GONE
    }

    override fun showError(title: String, message: String, image: Int, action: String) {
        // showMessage hides tvRetry, so the retry label must be shown after it.
        showMessage(title, message, image)
        requireView().findViewById<TextView>(R.id.tvRetry).text = action
        requireView().findViewById<TextView>(R.id.tvRetry).visibility = View.VISIBLE
    }

    override fun showMessage(title: String, message: String, image: Int) {
        requireView().findViewById<ImageView>(R.id.ivErrorImage).setImageResource(image)
        requireView().findViewById<TextView>(R.id.tvTitle).text = title
        requireView().findViewById<TextView>(R.id.tvMessage).text = message

        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llLoading).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.ivErrorImage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvMessage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvRetry).visibility = View.GONE
        // The list is hidden whenever a message is shown; setAdapter shows it again when rows
        // exist.
        requireView().findViewById<RecyclerView>(R.id.rvList).visibility = View.GONE
    }

    /**
     * Fetches and updates both show the progress dialog before the request and dismiss it when
     * their observer fires.
     */
    override fun checkPreGetData(requestType: String) {
        dialogProgress(activity!!).show()
    }

    override fun onPosGetData(requestType: String) {
        dialogProgress(activity!!).dismiss()
    }

    override fun checkPreUpdateData(requestType: String) {
        dialogProgress(activity!!).show()
    }

    override fun onPostUpdateData(requestType: String) {
        dialogProgress(activity!!).dismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Re-applies this screen's header and drawer state whenever a target callback arrives.
        initHeader()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Lets InviteFriend restore its header, as the other screens it opens do.
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            }
        } catch (e: Exception) {
            // A failure in the target's callback is printed and does not stop destruction.
            e.printStackTrace()
        }
    }
}
