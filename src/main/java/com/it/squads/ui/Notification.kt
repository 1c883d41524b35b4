/*
 * A fragment that shows the signed-in user's notifications as a paged list and lets the user
 * delete one or all of them. List reads go through GetDataViewModel as "notification-list" with
 * token, offset and limit. initGetData observes the results, and setData appends them, advances
 * offset and sets bLoadMore so the scroll listener can request the next page. Deletes go through
 * UpdateDataViewModel as "delete-notification". removeRequestPosition and isDeleteAll are set
 * before each delete and tell the update observer whether to drop one row or reload from offset 0.
 * Tapping a row opens a squad, user or plain-message view chosen by the notification type.
 */
package com.it.squads.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson
import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.adapter.NotificationAdapter
import com.it.squads.data.getdata.GetDataView
import com.it.squads.data.getdata.GetDataViewModel
import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.data.updatedata.UpdateDataView
import com.it.squads.data.updatedata.UpdateDataViewModel
import com.it.squads.dialog.DialogConfirm
import com.it.squads.dto.NotificationDTO
import com.it.squads.dto.ResultDTO
import com.it.squads.dto.SquadDTO
import com.it.squads.dto.UserDTO
import com.it.squads.tasks.BaseUrlTask
import com.it.squads.util.AppSession
import com.it.squads.util.ClickableSpanApp
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.Utilities

import kotlinx.android.synthetic.main.notification.*
import com.it.squads.util.BaseInterface

/**
 * The overrides of GetDataView and UpdateDataView supply the parameter maps, view models and
 * progress, error and message hooks that the fetch and delete flows below call.
 */
class Notification : BaseFragment(), View.OnClickListener, GetDataView, UpdateDataView {

    /**
     * Parameters for delete requests. The map is cleared and refilled before each request, so a
     * notification_id from an earlier single delete is never sent along with delete_all.
     */
    override var upValues: HashMap<String, String> = HashMap()

    /**
     * Parameters for list requests, rebuilt by getData on every call from the current offset and
     * limit.
     */
    override var values: HashMap<String, String> = HashMap()

    override var getDataViewModel: GetDataViewModel? = null

    override var updateDataViewModel: UpdateDataViewModel? = null

    /**
     * Becomes true after a pull-to-refresh. While it is true, checkPreGetData skips the progress
     * dialog and onPosGetData stops the refresh spinner instead.
     */
    private var isSwipeRefresh: Boolean = false

    var mAdapter: NotificationAdapter? = null
    var mLinearLayoutManager: LinearLayoutManager? = null
    /**
     * Index of the first row to request. A value of 0 makes setData replace the list instead of
     * appending to it. It grows by limit only after a full page arrives, so a failed page is
     * requested again with the same offset.
     */
    private var offset: Int = 0
    /**
     * Gate for the scroll listener. It is set only after a full page. It is cleared as soon as a
     * scroll-triggered request starts, and it is restored when a later page fails with any error
     * except 400.
     */
    var bLoadMore: Boolean = false
    /**
     * Adapter position of the row whose delete request is in flight. The update observer reads it
     * on success.
     */
    private var removeRequestPosition: Int = 0
    /**
     * Chooses the update observer's success path: true reloads from offset 0, false removes the
     * single row at removeRequestPosition.
     */
    private var isDeleteAll: Boolean = false
    var type: String = ""

    /**
     * This list object is handed to NotificationAdapter, so setData changes it in place and then
     * only notifies the adapter.
     */
    private var notificationList: ArrayList<Any> = ArrayList()
    /**
     * Page size sent to the server. A response with at least this many rows counts as a full page,
     * meaning more rows may follow.
     */
    var limit: Int = 11


    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            this.bundle = arguments
            // Both view models are scoped to this fragment, so their LiveData outlives
            // configuration changes of the view but not the fragment itself.
            getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
            updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
            appSession = AppSession.getInstance(activity!!)
            utilities = Utilities.getInstance(activity!!)
            bundle?.let {
                if(it.containsKey("type")){
                    type = it.getString("type")!!
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.notification, container, false)
    }

    /**
     * initView must run before getData, because checkPreGetData dereferences dialogProgress, which
     * initView creates. Both observers are registered before the first request is sent.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initGetData()
        initUpdateData()

        initHeader()
        initView()

        getData()
    }

    /**
     * Unlocks the navigation drawer and hides the activity's shared header, because this layout
     * has its own drawer toggle. onActivityResult calls it again.
     */
    private fun initHeader() {
        if (activity == null)
            return

        val mainActivity = activity as MainActivity
        mainActivity.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        mainActivity.setHeaderVisibility(View.GONE)
    }



    private fun initView() {
        try {
            ivDrawerToggle.setOnClickListener(this)
            cvDeleteAll.setOnClickListener(this)
            tvRetry.setOnClickListener(this)

            dialogProgress = dialogProgress(activity!!)

            setListAdapter()


            // Pull-to-refresh resets offset to 0, so the next setData clears the old rows and
            // loads the first page again.
            swipeRefreshLayout.apply {
                isEnabled = true
                setColorSchemeColors(ContextCompat.getColor(this@Notification.context!!, R.color.gradient_light))
                setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
                    override fun onRefresh() {
                        isSwipeRefresh = true
                        offset = 0
                        getData()
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View?) {
        // Views are matched by identity against the synthetic view properties of this layout.
        when {
            v === ivDrawerToggle -> {
                (activity as MainActivity).toggleNavigation()
            }

            // Retry reuses the current offset, so it repeats the request that failed.
            v === tvRetry -> {
                getData()
            }

            v === cvDeleteAll -> {
                DialogConfirm(
                    activity!!,
                    resources.getString(R.string.delete_all_notification_confirm),
                    object : DialogConfirm.OnDialogConfirmListener {

                        override fun onNo() {

                        }

                        override fun onYes() {
                            if (mAdapter == null)
                                return

                            // Only token and delete_all are sent. isDeleteAll is set before the
                            // request goes out, so the observer reloads the list instead of
                            // removing one row.
                            upValues.clear()
                            upValues["token"] = appSession!!.user!!.token
                            upValues["delete_all"] = "all"

                            checkPreUpdateData("delete-notification")
                            isDeleteAll = true
                            updateDataViewModel!!.updateData(
                                upValues,
                                appSession!!,
                                utilities!!,
                                "delete-notification"
                            )
                        }
                    }
                ).show()
            }
        }
    }


    /**
     * Builds a vertical layout manager, binds the adapter to notificationList, routes row taps to
     * onClickCallback and attaches the paging scroll listener.
     */
    private fun setListAdapter() {
        try {
            mLinearLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            rvList.layoutManager = mLinearLayoutManager
            mAdapter = NotificationAdapter(activity!!, notificationList)
            mAdapter?.setOnClickCallback(onClickCallback)
            rvList.adapter = mAdapter


            rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val totalItemCount = mLinearLayoutManager!!.itemCount
                    // Paging fires when the last row is fully visible. For example, with limit 11
                    // and 11 rows loaded, position 10 equals 11 - 1; if bLoadMore is set, offset
                    // 11 is requested.
                    if (mLinearLayoutManager!!.findLastCompletelyVisibleItemPosition() == totalItemCount - 1) {
                        if (bLoadMore && totalItemCount >= limit) {
                            getData()
                            // Clearing the flag right after the request starts stops further
                            // onScrolled calls from sending the same page again while the first
                            // request is pending.
                            bLoadMore = false
                        }
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Row taps arrive here with the tapped child view and the adapter position, and the view id
     * picks the action.
     */
    private val onClickCallback = object : OnClickListenerApp.OnClickCallback {
        override fun onClicked(view: View, position: Int) {
            try {
                // Every action here treats the adapter's list entry at this position as a
                // NotificationDTO.
                val dto = mAdapter!!.list[position] as NotificationDTO
                when (view.getId()) {

                    R.id.ivRemove -> {
                        if (mAdapter == null)
                            return

                        // The position is stored before the request, so the success handler knows
                        // which row to remove.
                        removeRequestPosition = position
                        upValues.clear()
                        upValues["token"] = appSession!!.user!!.token
                        upValues["notification_id"] = dto.id
                        checkPreUpdateData("delete-notification")
                        updateDataViewModel!!.updateData(
                            upValues,
                            appSession!!,
                            utilities!!,
                            "delete-notification"
                        )
                    }

                    // A swipe reveals the delete-all card. It also resets isDeleteAll, so a
                    // following single delete removes just one row.
                    R.id.swipe -> {
                        cvDeleteAll.visibility = View.VISIBLE
                        isDeleteAll = false
                    }
                    else -> {
                        if (mAdapter == null)
                            return

                        // The squad, my_squad and match types open SquadDetails. Only the squad id
                        // is serialised into json_data, and the original type is passed as
                        // notification_type.
                        if (dto.type == "squad" || dto.type == "my_squad" || dto.type == "match") {
                            var squadDto = SquadDTO()
                            squadDto.id = dto.squadId

                            bundle = Bundle()
                            fragment = SquadDetails()
                            bundle!!.putString("json_data", Gson().toJson(squadDto))
                            bundle!!.putString("notification_type", dto.type)
                            bundle!!.putString("type", "notification")
                            fragment!!.arguments = bundle
                            // Each destination is added on top of this fragment with this fragment
                            // as its target and request code 9090.
                            fragment!!.setTargetFragment(this@Notification, 9090)
                            addFragmentWithoutRemove(R.id.container, fragment!!, "SquadDetails")

                        } else if (dto.type == "add_squad")  {

                            fragment = CreateSquadAddUser()
                            bundle = Bundle()
                            fragment!!.arguments = bundle
                            fragment!!.setTargetFragment(
                                this@Notification,
                                9090
                            )
                            addFragmentWithoutRemove(
                                R.id.container,
                                fragment!!,
                                "CreateSquadAddUser"
                            )

                        }else if (dto.type == "user") {

                            // The profile id is taken from the notification's squadId field, and
                            // the profile is opened with type "other".
                            val userDTO = UserDTO()
                            if (userDTO.id.isEmpty()) {

                                userDTO.id = dto.squadId
                                fragment = UserProfile()
                                bundle = Bundle()
                                bundle!!.putString("json_data", Gson().toJson(userDTO))
                                bundle!!.putString("type", "other")
                                fragment!!.arguments = bundle
                                fragment!!.setTargetFragment(this@Notification, 9090)
                                addFragmentWithoutRemove(
                                    R.id.container,
                                    fragment!!,
                                    "UserProfile"
                                )
                            } else {
                                Toast.makeText(activity!!, "No Record found", Toast.LENGTH_SHORT)
                                    .show()
                            }


                        } else {
                            // Any other type shows the notification's own title and message in a
                            // simple dialog.
                            dialogOK(activity!!, dto.title, dto.message)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Handles delete results. The progress dialog is dismissed first; then success updates the
     * list, and failure shows a dialog chosen by errorType.
     */
    override fun initUpdateData() {
        updateDataViewModel!!.successData.observe(this, Observer<LiveDataResult> { result ->
            result?.let {
                onPostUpdateData(it.requestType)
                if (it.isSuccess) {

                    // After a delete-all, the list reloads from the first page and the card is
                    // hidden. After a single delete, the stored row is removed and the adapter is
                    // rebuilt.
                    if(isDeleteAll) {
                        offset = 0
                        getData()
                        cvDeleteAll.visibility = View.GONE
                    }else {
                        mAdapter!!.removeItem(removeRequestPosition)
                        setListAdapter()
                    }

                } else {

                    // For -1 and 400, the server's message is shown. The other known error types
                    // show fixed strings, and unlisted codes show nothing.
                    when (it.errorType) {

                        -1 -> {
                            dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops),
                                it.result.message
                            )
                        }

                        400 -> {
                            dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops),
                                it.result.message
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
                            // A missing base URL starts BaseUrlTask to fetch it again and also
                            // shows the generic server error.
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
        })
    }

    override fun checkPreUpdateData(requestType: String) {
        dialogProgress(activity!!).show()

        dialogProgress(activity!!).show()
    }

    override fun onPostUpdateData(requestType: String) {
        dialogProgress(activity!!).dismiss()
    }



    /*----------------------------------------------------- GetData --------------------------------------------------------*/

    private fun setData(result: ResultDTO) {
        // Offset 0 means a first load, a refresh or a reload after delete-all, so the old rows are
        // dropped before the new ones are added.
        if (offset == 0) {
            notificationList.clear()
        }
        notificationList.addAll(result.list)
        mAdapter!!.notifyDataSetChanged()

        // For example, with limit 11: a page of 11 rows moves offset from 0 to 11 and allows more
        // loading. A page of 7 rows stops paging and leaves offset unchanged.
        if (result.list.size >= limit) {
            bLoadMore = true
            offset += limit
        } else {
            bLoadMore = false
        }

        // Any successful response hides the message area and shows the list, even when the page is
        // empty.
        llMessageMain.visibility = View.GONE
        rvList.visibility = View.VISIBLE
    }

    /**
     * Sends token, offset and limit. Extra arguments are passed through unchanged to fetchData.
     */
    override fun getData(vararg data: String) {
        values.clear()
        values.put("token", appSession!!.user!!.token)
        values.put("offset", offset.toString())
        values.put("limit", limit.toString())

        checkPreGetData("notification-list")
        getDataViewModel!!.fetchData(values, appSession!!, utilities!!, "notification-list", *data)
    }

    override fun initGetData() {
        // Handles list results. The progress indicator is always cleared first, and then the
        // response either feeds setData or is mapped to an error view.
        getDataViewModel!!.successData.observe(this, Observer<LiveDataResult> { result ->
            onPosGetData(result!!.requestType)
            if (result.isSuccess) {
                setData(result.result)
            } else {
                // When a later page fails, the rows already shown stay, and no error view appears.
                // Paging is re-armed except on 400, so the next scroll to the bottom retries the
                // same offset.
                if (offset != 0) {
                    if (result.errorType != 400)
                        bLoadMore = true
                    return@Observer
                }

                // First-page failures replace the list area. -1, network and server errors show a
                // retry button; 400 shows the server message without retry; user and URL problems
                // use dialogs.
                when (result.errorType) {
                    -1 -> {
                        showError(
                            getString(R.string.whoops),
                            getString(R.string.server_error),
                            R.drawable.something_went_wrong,
                            getString(R.string.try_again)
                        )
                    }

                    BaseInterface.NETWORK_ERROR -> {
                        showError(
                            getString(R.string.no_internet_connection),
                            resources.getString(R.string.network_error),
                            R.drawable.no_record_found,
                            getString(R.string.try_again)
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
                        BaseUrlTask(activity!!).getData()
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.server_error)
                        )
                    }

                    400 -> {
                        showMessage(
                            getString(R.string.whoops),
                            result.message,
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
                }
            }
        })
    }

    /**
     * Loading state inside the message area: only the spinner is visible, with the image, texts
     * and retry hidden.
     */
    override fun showProgress() {
        llMessageMain.visibility = View.VISIBLE
        llLoading.visibility = View.VISIBLE
        ivErrorImage.visibility = View.GONE
        tvTitle.visibility = View.GONE
        tvMessage.visibility = View.GONE
        tvRetry.visibility = View.GONE
    }

    /**
     * Fills and shows the error panel with a retry action. It does not change the list's
     * visibility.
     */
    override fun showError(title: String, message: String, image: Int, action: String) {

        ivErrorImage.setImageResource(image)
        tvTitle.setText(title)
        tvMessage.setText(message)
        tvRetry.setText(action)

        llMessageMain.visibility = View.VISIBLE
        llLoading.visibility = View.GONE

        ivErrorImage.visibility = View.VISIBLE
        tvMessage.visibility = View.VISIBLE
        tvTitle.visibility = View.VISIBLE
        tvRetry.visibility = View.VISIBLE
    }

    /**
     * Used for 400 responses. It hides both the list and the retry button.
     */
    override fun showMessage(title: String, message: String, image: Int) {
        ivErrorImage.setImageResource(image)
        tvTitle.setText(title)
        tvMessage.setText(message)

        llMessageMain.visibility = View.VISIBLE
        llLoading.visibility = View.GONE
        rvList.visibility = View.GONE

        ivErrorImage.visibility = View.VISIBLE
        tvMessage.visibility = View.VISIBLE
        tvTitle.visibility = View.VISIBLE
        tvRetry.visibility = View.GONE

        // This check is case-sensitive, while setClickableLink finds the keyword
        // case-insensitively.
        if (message.contains("Keep swiping"))
            setClickableLink("Keep swiping")

    }

    override fun checkPreGetData(requestType: String) {
        // A pull-to-refresh shows its own spinner, so the dialog is shown only for other fetches.
        if (!isSwipeRefresh)
            dialogProgress!!.show()
    }

    override fun onPosGetData(requestType: String) {
        if (isSwipeRefresh)
            swipeRefreshLayout.isRefreshing = false

        // The dialog is dismissed in both cases, so it never outlives a response.
        dialogProgress!!.dismiss()
    }

    private fun setClickableLink(keyword: String) {
        try {
            tvMessage.movementMethod = LinkMovementMethod.getInstance()
            // The first case-insensitive match is linked. For example, the message "Keep swiping
            // to find squads" gives startIndex 0 and endIndex 0 + 12 = 12.
            val startIndex = tvMessage.text.toString().toLowerCase().indexOf(keyword.toLowerCase())
            val endIndex = startIndex + keyword.length

            val spans = tvMessage.text as Spannable

            var clickableSpan = object : ClickableSpanApp(
                ContextCompat.getColor(
                    activity!!,
                    R.color.gradient_dark
                ), true
            ) {
                // The keyword link opens Search on top of this fragment, with this fragment as its
                // target and request code 9090.
                override fun onClick(widget: View) {
                    when {
                        keyword == "Keep swiping" -> {
                            fragment = Search()
                            bundle = Bundle()
                            fragment!!.arguments = bundle
                            fragment!!.setTargetFragment(
                                this@Notification,
                                9090
                            )
                            addFragmentWithoutRemove(R.id.container, fragment!!, "Search")
                        }
                    }
                }
            }

            // The same range gets both a click span and a bold style. LinkMovementMethod, set
            // above, is what lets the TextView dispatch the click.
            spans.setSpan(clickableSpan, startIndex, endIndex, 0)
            spans.setSpan(StyleSpan(android.graphics.Typeface.BOLD), startIndex, endIndex, 0)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Let the calling fragment know this screen was closed
            if (targetFragment != null && getTargetRequestCode() != 0) {
                // An empty Intent with RESULT_OK works only as a close signal, because this
                // class's own onActivityResult ignores its arguments.
                targetFragment!!.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, Intent())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Any result restores this screen's drawer lock and hidden header through initHeader, whatever
     * code or data arrives.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initHeader()
    }
}
