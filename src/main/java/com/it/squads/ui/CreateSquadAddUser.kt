/*
 * Shows a paged, searchable list of users from which the signed-in user picks up to three others
 * to form a squad, then passes the pick on to the category step. getData puts the request
 * parameters into values and asks GetDataViewModel for "user-list". The observer registered in
 * onCreate receives each LiveDataResult, closes the progress dialog, and then does one of three
 * things: hands the result to setData, stacks SquadLeaveFragment on top, or shows an error panel.
 * Search text filters mainList into list locally and rebuilds the adapter. Taps on user rows keep
 * selectedList and selectedListString in step, and the cvButton tap stores the selection as
 * appSession.tempSquad before adding CreateSquadCategoryList.
 */
package com.it.squads.ui

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Spannable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.adapter.AddUseSingleAdapter
import com.it.squads.adapter.AddUserAdapter
import com.it.squads.data.getdata.GetDataView
import com.it.squads.data.getdata.GetDataViewModel
import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.data.updatedata.UpdateDataView
import com.it.squads.data.updatedata.UpdateDataViewModel
import com.it.squads.dialog.DialogProgress
import com.it.squads.dto.ResultDTO
import com.it.squads.dto.SquadDTO
import com.it.squads.dto.UserDTO
import com.it.squads.dto.UtilityDTO
import com.it.squads.tasks.BaseUrlTask
import com.it.squads.util.AppSession
import com.it.squads.util.ClickableSpanApp
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.Utilities
import com.it.squads.util.BaseInterface

/**
 * Implements the GetDataView and UpdateDataView callbacks further down. Those callbacks wrap each
 * request: checkPreGetData and checkPreUpdateData open a progress dialog, onPosGetData and
 * onPostUpdateData close it, and showError and showMessage turn the content area into a message
 * panel.
 */
class CreateSquadAddUser : BaseFragment(), View.OnClickListener, GetDataView,
    UpdateDataView {

    /**
     * Parameter map sent with each user-list request. getData clears it and refills it every time,
     * so no key from an earlier request carries over.
     */
    override var values = HashMap<String, String>()
    override val upValues = HashMap<String, String>()
    override var getDataViewModel: GetDataViewModel? = null
    override var updateDataViewModel: UpdateDataViewModel? = null

    /**
     * Set only by the swipe-to-refresh listener. onPosGetData reads it to stop the spinner exactly
     * once and then clears it.
     */
    private var isSwipeRefresh: Boolean = false
    private var mAdapter: AddUserAdapter? = null
    private var mSelectedAdapter: AddUseSingleAdapter? = null
    var mLinearLayoutManager: LinearLayoutManager? = null
    /**
     * Rows the RecyclerView currently shows. It equals mainList when the search box is empty and
     * holds the matching subset otherwise. The search watchers replace this object, which is why
     * they rebuild the adapter afterwards.
     */
    private var list: ArrayList<UserDTO> = arrayListOf()
    /**
     * Every user loaded so far across pages. setData appends each new page here, and the search
     * filters always start from this list so that clearing the text restores all rows.
     */
    private var mainList: ArrayList<UserDTO> = arrayListOf()

    /**
     * Start index of the next page. After a full page setData raises it by limit, for example 0
     * becomes 100. A swipe refresh or the search icon sets it back to 0, so the next result
     * replaces the lists instead of adding to them.
     */
    private var offset = 0
    /**
     * Page size sent to the server. The scroll listener also uses it as the least item count
     * before it asks for another page.
     */
    var limit = 100
    /**
     * True only after a page came back full. This means more rows may exist, and the scroll
     * listener may then fetch once before setting it false again.
     */
    var bLoadMore = false
    /**
     * Filled from the server data when the response takes the leave-squad branch, and reused by
     * the cvButton tap to carry the chosen members.
     */
    private var squad: SquadDTO = SquadDTO()
    private var searchText: String = ""
    /**
     * Users picked for the squad, with the signed-in user always first and labelled "You". Its
     * size counts that entry, so a size of 1 means nobody else is picked, and the cap of 4 leaves
     * room for three others.
     */
    private var selectedList: ArrayList<UserDTO> = arrayListOf()
    /**
     * Ids matching selectedList entry for entry. Membership checks use it, and it goes to
     * AddUserAdapter so rows can show their selected state. Every add or remove on one list is
     * mirrored on the other.
     */
    private var selectedListString: ArrayList<String> = arrayListOf()


    /**
     * Creates both view models scoped to this fragment and registers their observers here.
     * Registering before onViewCreated sends the first request ensures the first response is
     * delivered to initGetData's observer.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = arguments
        getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
        updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)
        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        mgr!!.showSoftInput(view, 0)

        initGetData()
        initUpdateData()
    }

    /**
     * Inflates the squad member picker layout; every findViewById lookup below depends on the ids
     * in this layout.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.create_squad_add_users, container, false)
    }

    /**
     * Runs the steps in a fixed order. The header comes first, then initView, which builds both
     * adapters and inserts the "You" entry, and only then the first fetch, because setData needs
     * mAdapter to exist. Any exception in these steps is printed and the screen stays as inflated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            super.onViewCreated(view, savedInstanceState)
            initHeader()
            initView()
            getData()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns without changes when the fragment is detached. Otherwise it unlocks the navigation
     * drawer and hides the activity's shared header, since this layout has its own drawer toggle
     * and share icons. onActivityResult calls it again when a screen stacked on top returns.
     */
    private fun initHeader() {
        if (activity == null) {
            return
        }
        val mainActivity = activity as MainActivity?
        mainActivity!!.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        mainActivity.setHeaderVisibility(View.GONE)
    }

    /**
     * Wires every clickable view to onClick, builds the user list and selected-strip adapters, and
     * seeds the selection with the signed-in user before attaching the search and refresh
     * listeners.
     */
    private fun initView() {
        try {
            requireView().findViewById<FrameLayout>(R.id.cvButton).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvRetry).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivSearch).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivSearchClose).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivSearchOpen).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivDrawerToggle).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivShare).setOnClickListener(this)
            requireView().findViewById<FrameLayout>(R.id.cvLeaveSquad).setOnClickListener(this)

            setUserAdapter()
            setSelectedUserAdapter()
            // The signed-in user enters the selection as a new UserDTO that copies only the id and
            // images and shows "You" as its name. The selected-strip click handler finds this
            // entry by id and refuses to remove it.
            val dto = UserDTO()
            dto.id = appSession!!.user!!.id
            dto.firstName = "You"
            dto.imageList = appSession!!.user!!.imageList
            selectedList.add(dto)
            // Rebuilds the id list from scratch so it matches selectedList exactly, here
            // containing only the signed-in user's id.
            selectedListString.clear()
            for (dto1 in selectedList) {
                selectedListString.add(dto1.id)
            }

            // Filters locally instead of calling the server. It lowercases the text and checks
            // whether it appears in first name plus space plus last name. For example, "ann"
            // matches Joanna Smith because "joanna smith" contains "ann". Text that is only
            // whitespace counts as empty and restores the whole of mainList.
            requireView().findViewById<EditText>(R.id.etSearchUser)
                .addTextChangedListener(object : TextWatcher {
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        try {
                            if (!TextUtils.isEmpty(s.trim())) {
                                requireView().findViewById<ImageView>(R.id.ivSearch)
                                    .setImageResource(R.drawable.ic_cross_sml)
                                // A new list object is made for each keystroke, so setUserAdapter
                                // must run afterwards to build an adapter and scroll listener over
                                // the new object.
                                list = arrayListOf<UserDTO>()
                                for (dto1 in mainList) {
                                    val name = dto1.firstName + " " + dto1.lastName
                                    if (name.toLowerCase().contains(
                                            s.toString().toLowerCase())
                                    ) {
                                        list.add(dto1)
                                    }
                                }
                                setUserAdapter()

                            } else {
                                requireView().findViewById<ImageView>(R.id.ivSearch)
                                    .setImageResource(R.drawable.ic_search_bar)
                                list = arrayListOf<UserDTO>()
                                list.addAll(mainList)
                                setUserAdapter()
                            }
                            // Runs after both branches, so an empty result shows the "name not
                            // found" panel and any result hides it again.
                            checkSearchData()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }

                    override fun beforeTextChanged(
                        s: CharSequence,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {

                    }

                    override fun afterTextChanged(s: Editable) {}
                })
            // Filters the same way as the etSearchUser watcher, with the same icon swap, but
            // reacts to the toolbar search field that opens with the scale animation in onClick.
            requireView().findViewById<EditText>(R.id.etSearch).addTextChangedListener(object :
                TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    try {
                        if (!TextUtils.isEmpty(s.trim())) {
                            requireView().findViewById<ImageView>(R.id.ivSearch)
                                .setImageResource(R.drawable.ic_cross_sml)
                            list = arrayListOf<UserDTO>()
                            for (dto1 in mainList) {
                                val name = dto1.firstName + " " + dto1.lastName
                                if (name.toLowerCase().contains(
                                        s.toString().toLowerCase())
                                ) {
                                    list.add(dto1)
                                }
                            }
                            setUserAdapter()

                        } else {
                            requireView().findViewById<ImageView>(R.id.ivSearch)
                                .setImageResource(R.drawable.ic_search_bar)
                            list = arrayListOf<UserDTO>()
                            list.addAll(mainList)
                            setUserAdapter()
                        }
                        checkSearchData()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun afterTextChanged(s: Editable) {}
            })

            // Tints the pull-to-refresh spinner with the app's gradient_light colour.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                .setColorSchemeColors(
                    ContextCompat.getColor(
                        context!!,
                        R.color.gradient_light
                    ))
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                    override fun onRefresh() {
                        // The flag tells onPosGetData to stop the swipe spinner once the response
                        // arrives. The offset is reset so the first page replaces the list.
                        isSwipeRefresh = true
                        offset = 0
                        getData()
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Shows the message panel, without loading indicator or retry button, only when the current
     * filter matches nobody. Otherwise it hides the whole panel.
     */
    private fun checkSearchData() {
        if (list.size == 0) {
            requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llLoading).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.ivErrorImage).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvMessage).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvRetry).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvMessage).text =
                resources.getString(R.string.name_not_found)
        } else {
            requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility =
                View.GONE
        }
    }

    /**
     * Builds a new layout manager and AddUserAdapter over the current list object on every call.
     * This is needed each time list is replaced, because setData and the click handler reach rows
     * only through mAdapter.
     */
    private fun setUserAdapter() {
        try {
            mLinearLayoutManager = LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false)
            requireView().findViewById<RecyclerView>(R.id.rvUserList)
                .layoutManager = mLinearLayoutManager
            mAdapter = AddUserAdapter(activity!!, list, selectedListString)
            requireView().findViewById<RecyclerView>(R.id.rvUserList)
                .adapter = mAdapter

            // Handles a tap on a user row. A tap on someone already picked removes them. Otherwise
            // the user is added only while fewer than 4 entries are picked, counting "You".
            // Tapping a user who is already in a squad does nothing and shows no message. At the
            // cap, a toast explains the limit.
            mAdapter!!.setOnClickCallback(object : OnClickListenerApp.OnClickCallback {
                override fun onClicked(v: View, index: Int) {
                    // Reads the row from the adapter's own list, which is the filtered list, so
                    // the index matches what the user sees.
                    val dto = mAdapter!!.list[index] as UserDTO
                    if (selectedListString.contains(dto.id)) {
                        selectedListString.remove(dto.id)
                        selectedList.remove(dto)
                    } else if (selectedList.size != 4) {
                        // Users already in a squad cannot be selected
                        if (dto.inSquad.toLowerCase() != "yes") {
                            selectedListString.add(dto.id)
                            selectedList.add(dto)
                        }

                    } else {
                        Toast.makeText(
                            activity!!,
                            "There can only be 4 people per squad!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // Only the selected strip is refreshed here.
                    mSelectedAdapter!!.notifyDataSetChanged()
                }
            })

            // Loads the next page when the last row is fully visible, a full page was last
            // returned, and at least limit rows are loaded. For example, with 100 rows the fetch
            // starts once row 99 is fully visible. bLoadMore is cleared at once so further scroll
            // events cannot send the same request again before setData answers.
            requireView().findViewById<RecyclerView>(R.id.rvUserList)
                .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)

                        val totalItemCount = mLinearLayoutManager!!.itemCount
                        if (mLinearLayoutManager!!.findLastCompletelyVisibleItemPosition() == totalItemCount - 1) {
                            if (bLoadMore) {
                                if (totalItemCount >= limit) {
                                    getData()
                                    bLoadMore = false
                                }
                            }
                        }
                    }
                })


        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Builds the horizontal strip of picked users. Tapping an entry removes it from both selection
     * lists and refreshes the main list so the row no longer shows as picked.
     */
    private fun setSelectedUserAdapter() {
        try {
            mSelectedAdapter = AddUseSingleAdapter(activity!!, selectedList)

            mSelectedAdapter!!.setOnClickCallback(object : OnClickListenerApp.OnClickCallback {
                override fun onClicked(v: View, index: Int) {
                    try {
                        val dto = mSelectedAdapter!!.list[index] as UserDTO
                        // The signed-in user's own entry cannot be removed, so the selection
                        // always keeps at least that one member.
                        if (dto.id == appSession!!.user!!.id) {
                            return
                        }
                        selectedListString.remove(dto.id)
                        selectedList.remove(dto)
                        mAdapter!!.notifyDataSetChanged()
                        // Announces only the removed position, so the rest of the strip animates
                        // instead of redrawing. An index already gone because of a fast double tap
                        // raises IndexOutOfBoundsException, which is caught here.
                        mSelectedAdapter!!.notifyItemRemoved(index)
                    } catch (e: IndexOutOfBoundsException) {
                        e.printStackTrace()
                    }

                }
            })

            requireView().findViewById<RecyclerView>(R.id.rvSelectedUserList).layoutManager = LinearLayoutManager(activity!!, RecyclerView.HORIZONTAL, false)
            requireView().findViewById<RecyclerView>(R.id.rvSelectedUserList).adapter = mSelectedAdapter
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Dispatches by comparing the clicked view by identity with each view looked up in this
     * fragment's layout. A view that matches none of them is ignored.
     */
    override fun onClick(v: View) {
        if (v === requireView().findViewById<TextView>(R.id.tvRetry)) {
            getData()
        } else if (v === requireView().findViewById<ImageView>(R.id.ivSearch)) {
            // Clears the toolbar search, sets the search parameter and offset back to their start
            // values, and fetches again, so the first page replaces whatever was loaded.
            requireView().findViewById<EditText>(R.id.etSearch).setText("")
            searchText = ""
            offset = 0
            getData()
        } else if (v === requireView().findViewById<ImageView>(R.id.ivShare)) {
            // Sends the share_content string as both subject and body through the system chooser
            // for plain text.
            val shareContent = getString(R.string.share_content)
            val sharingIntent = Intent(android.content.Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareContent)
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareContent)
            activity!!.startActivity(sharingIntent)
        } else if (v === requireView().findViewById<ImageView>(R.id.ivDrawerToggle)) {
            val homeActivity = activity as MainActivity?
            homeActivity!!.toggleNavigation()
        } else if (v === requireView().findViewById<ImageView>(R.id.ivSearchClose) || v === requireView().findViewById<ImageView>(
                R.id.ivSearchOpen
            )) {
            // Toggles the search card: a horizontal scale of 0 means it is closed and it grows to
            // 1, and any other value shrinks it to 0. The update listener writes each animated
            // value into scaleX for 200 ms.
            val animator = if (requireView().findViewById<CardView>(R.id.cvSearchView).scaleX == 0f)
                ValueAnimator.ofFloat(0f, 1f)
            else
                ValueAnimator.ofFloat(1f, 0f)
            animator.duration = 200
            animator.interpolator = LinearInterpolator()
            animator.addUpdateListener { animation ->
                if (requireView().findViewById<CardView>(R.id.cvSearchView) != null)
                    requireView().findViewById<CardView>(R.id.cvSearchView).scaleX =
                        (animation.animatedValue as Float)
            }
            animator.start()

            // Runs 250 ms later, just after the 200 ms animation ends. It flips whether etSearch
            // is enabled and makes the card visible only while the field is enabled, so the card
            // is hidden once it has shrunk.
            Handler().postDelayed({
                requireView().findViewById<EditText>(R.id.etSearch).isEnabled =
                    !requireView().findViewById<EditText>(R.id.etSearch).isEnabled
                requireView().findViewById<CardView>(R.id.cvSearchView).visibility =
                    if (requireView().findViewById<EditText>(R.id.etSearch).isEnabled) View.VISIBLE else View.GONE
            }, 250)

            // Only the close icon clears the typed text. The open icon keeps whatever the field
            // held.
            if (v === requireView().findViewById<ImageView>(R.id.ivSearchClose)) {
                requireView().findViewById<EditText>(R.id.etSearch).setText("")
                searchText = ""
            }
        } else if (v === requireView().findViewById<FrameLayout>(R.id.cvButton)) {
            // A size of 1 means only the "You" entry is picked, so at least one other member is
            // required before moving on.
            if (selectedList.size == 1) {
                Toast.makeText(activity!!, "Select at least 1 member", Toast.LENGTH_SHORT).show()
                return
            }
            // Copies the current picks into the squad, storing it in the session for the next
            // screen, and adds the category list on top of this fragment, which stays in the
            // container.
            squad.userList.clear()
            squad.userList.addAll(selectedList)
            appSession!!.tempSquad = squad
            fragment = CreateSquadCategoryList()
            fragment!!.setTargetFragment(this, 9090)
            addFragmentWithoutRemove(R.id.container, fragment!!, "CreateSquadCategoryList")
        }
    }


    /**
     * Sends the user-list request with the session token, the current search text, limit and
     * offset. checkPreGetData opens the progress dialog before fetchData starts. The response
     * reaches the observer built in initGetData, not this method, and any extra strings pass
     * through unchanged.
     */
    override fun getData(vararg data: String) {
        values.clear()
        values["token"] = appSession!!.user!!.token
        values["search"] = searchText
        values["limit"] = limit.toString()
        values["offset"] = offset.toString()
        checkPreGetData("user-list")
        getDataViewModel!!.fetchData(values, appSession!!, utilities!!, "user-list", *data)
    }


    /**
     * Handles each user-list response. onPosGetData runs first, so the dialog and swipe spinner
     * stop on both success and failure.
     */
    override fun initGetData() {
        val userListObserver = Observer<LiveDataResult>
        { liveDataResult ->
            onPosGetData(liveDataResult!!.requestType)
            if (liveDataResult.isSuccess) {
                // When content is "no", the response data is treated as a SquadDTO. It is passed
                // as JSON with the message to SquadLeaveFragment, stacked on top, while this
                // screen's main area, search icon and message panel are hidden. setData still runs
                // afterwards with the same result.
                if (liveDataResult.result.content == "no") {
                    squad = liveDataResult.result.data as SquadDTO
                    val bundle = Bundle()
                    bundle.putString("json_data", Gson().toJson(squad))
                    bundle.putString("message_type", liveDataResult.result.message)
                    val squadLeaveFragment = SquadLeaveFragment()
                    squadLeaveFragment.arguments = bundle
                    squadLeaveFragment.setTargetFragment(this@CreateSquadAddUser, 9090)
                    addFragmentWithoutRemove(R.id.container, squadLeaveFragment, "SquadLeaveFragment")
                    requireView().findViewById<LinearLayout>(R.id.llMain).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.ivSearchOpen).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.GONE
                } else {
                    requireView().findViewById<ImageView>(R.id.ivSearchOpen).visibility = View.GONE
                }
                setData(liveDataResult.result)
            } else {
                // Error type -1, network errors and server errors hide the selected strip and the
                // user search box and show the error panel with a retry button, which calls
                // getData again. A missing base URL starts BaseUrlTask and shows a dialog. Missing
                // user info shows only a dialog. A 400 shows the server's message without a retry
                // button.
                when (liveDataResult.errorType) {
                    -1 -> {
                        requireView().findViewById<RecyclerView>(R.id.rvSelectedUserList).visibility = View.GONE
                        requireView().findViewById<EditText>(R.id.etSearchUser).visibility = View.GONE
                        showError(getString(R.string.whoops), getString(R.string.server_error), R.drawable.something_went_wrong, getString(R.string.try_again))
                    }
                    BaseInterface.NETWORK_ERROR -> {
                        requireView().findViewById<RecyclerView>(R.id.rvSelectedUserList).visibility = View.GONE
                        requireView().findViewById<EditText>(R.id.etSearchUser).visibility = View.GONE
                        showError(getString(R.string.no_internet_connection), resources.getString(R.string.network_error), R.drawable.no_internet_connection, getString(R.string.try_again))
                    }
                    BaseInterface.BASE_URL_MISSING -> {
                        requireView().findViewById<RecyclerView>(R.id.rvSelectedUserList).visibility = View.GONE
                        requireView().findViewById<EditText>(R.id.etSearchUser).visibility = View.GONE
                        BaseUrlTask(activity!!).getData()
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                    }
                    BaseInterface.USER_INFO_MISSING -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                    400 -> showMessage(getString(R.string.whoops), liveDataResult.message, R.drawable.no_record_found)
                    BaseInterface.SERVER_ERROR -> {
                        requireView().findViewById<RecyclerView>(R.id.rvSelectedUserList).visibility = View.GONE
                        requireView().findViewById<EditText>(R.id.etSearchUser).visibility = View.GONE
                        showError(getString(R.string.whoops), resources.getString(R.string.server_error), R.drawable.something_went_wrong, getString(R.string.try_again))
                    }
                }
            }

        }
        getDataViewModel!!.successData.observe(this, userListObserver)
    }

    /**
     * Fills the squad summary card from squad: category name and image, location, member avatars
     * and a joined list of first names. The number of members decides which image slots stay
     * visible, and any failure is printed.
     */
    private fun setSquadData() {
        try {
            val fileUrl = appSession!!.urls!!.userImage
            requireView().findViewById<TextView>(R.id.tvCategory).layoutParams =
                    LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)
            requireView().findViewById<TextView>(R.id.tvCategory).text =
                    Utilities.upperCaseFirst((squad.category[0] as UtilityDTO).categoryName)
            requireView().findViewById<TextView>(R.id.tvLocation).text =
                    Utilities.upperCaseFirst(squad.squadsLocation)
            Glide.with(activity!!)
                .load(appSession!!.urls!!.category + (squad.category[0] as UtilityDTO).image)
                .override(requireView().findViewById<ImageView>(R.id.ivCategory).measuredWidth, requireView().findViewById<ImageView>(R.id.ivCategory).measuredHeight)
                .error(R.mipmap.ic_launcher_round)
                .placeholder(R.mipmap.ic_launcher_round)
                .into(requireView().findViewById<ImageView>(R.id.ivCategory))
            // equalWeightParams gives every slot an equal weight of 1. The branches below swap in
            // collapsedParams, which has weight 0 and height 0, to collapse unused slots.
            var collapsedParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
            // One params object is shared by all slots, so the branches below give a view its own
            // collapsed params instead of changing this object.
            val equalWeightParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            requireView().findViewById<ImageView>(R.id.ivImage1).layoutParams = equalWeightParams
            requireView().findViewById<ImageView>(R.id.ivImage2).layoutParams = equalWeightParams
            requireView().findViewById<ImageView>(R.id.ivImage3).layoutParams = equalWeightParams
            requireView().findViewById<RelativeLayout>(R.id.ivRLMore).layoutParams = equalWeightParams
            // For example, 2 members fill slots 1 and 3 and collapse slot 2 and the more box, and
            // 3 members fill slots 1, 3 and 4 and collapse only slot 2. The else branch covers
            // more than four members: it fills all four slots and appends the extra count, so 6
            // members end with "(+ 2 More)".
            val name = when {
                squad.userList.size == 2 -> {
                    setSingleImage(
                            requireView().findViewById<ImageView>(R.id.ivImage1), fileUrl + (squad.userList[0].imageList.get(0) as UtilityDTO).image)
                    setSingleImage(requireView().findViewById<ImageView>(R.id.ivImage3), fileUrl + (squad.userList[1].imageList.get(0) as UtilityDTO).image)
                    collapsedParams.weight = 0.0f
                    requireView().findViewById<ImageView>(R.id.ivImage2).layoutParams = collapsedParams
                    requireView().findViewById<RelativeLayout>(R.id.ivRLMore).layoutParams = collapsedParams
                    StringBuilder().append(Utilities.upperCaseFirst(squad.userList[0].firstName).trim().toString())
                            .append(", ")
                            .append(Utilities.upperCaseFirst(squad.userList[1].firstName).trim().toString()).toString()
                }
                squad.userList.size == 3 -> {
                    setSingleImage(requireView().findViewById<ImageView>(R.id.ivImage1), fileUrl + (squad.userList[0].imageList.get(0) as UtilityDTO).image)
                    setSingleImage(requireView().findViewById<ImageView>(R.id.ivImage3), fileUrl + (squad.userList[1].imageList.get(0) as UtilityDTO).image)
                    setSingleImage(requireView().findViewById<ImageView>(R.id.ivImage4), fileUrl + (squad.userList[2].imageList.get(0) as UtilityDTO).image)
                    collapsedParams.weight = 0.0f
                    requireView().findViewById<ImageView>(R.id.ivImage2).layoutParams = collapsedParams
                    StringBuilder().append(Utilities.upperCaseFirst(squad.userList[0].firstName).trim().toString())
                            .append(", ")
                            .append(Utilities.upperCaseFirst(squad.userList[1].firstName).trim().toString())
                            .append(", ")
                            .append(Utilities.upperCaseFirst(squad.userList[2].firstName).trim().toString()).toString()
                }
                squad.userList.size == 4 -> {
                    setSingleImage(requireView().findViewById<ImageView>(R.id.ivImage1), fileUrl + (squad.userList[0].imageList.get(0) as UtilityDTO).image)
                    setSingleImage(requireView().findViewById<ImageView>(R.id.ivImage2), fileUrl + (squad.userList[1].imageList.get(0) as UtilityDTO).image)
                    setSingleImage(requireView().findViewById<ImageView>(R.id.ivImage3), fileUrl + (squad.userList[2].imageList.get(0) as UtilityDTO).image)
                    setSingleImage(requireView().findViewById<ImageView>(R.id.ivImage4), fileUrl + (squad.userList[3].imageList.get(0) as UtilityDTO).image)
                    StringBuilder().append(Utilities.upperCaseFirst(squad.userList[0].firstName).trim().toString())
                            .append(", ")
                            .append(Utilities.upperCaseFirst(squad.userList[1].firstName).trim().toString())
                            .append(", ")
                            .append(Utilities.upperCaseFirst(squad.userList[2].firstName).trim().toString())
                            .append(", ")
                            .append(Utilities.upperCaseFirst(squad.userList[3].firstName).trim().toString()).toString()
                }
                else -> {
                    setSingleImage(
                            requireView().findViewById<ImageView>(R.id.ivImage1), fileUrl + (squad.userList[0].imageList.get(0) as UtilityDTO).image)
                    setSingleImage(requireView().findViewById<ImageView>(R.id.ivImage2), fileUrl + (squad.userList[1].imageList.get(0) as UtilityDTO).image)
                    setSingleImage(requireView().findViewById<ImageView>(R.id.ivImage3), fileUrl + (squad.userList[2].imageList.get(0) as UtilityDTO).image)
                    setSingleImage(requireView().findViewById<ImageView>(R.id.ivImage4), fileUrl + (squad.userList[3].imageList.get(0) as UtilityDTO).image)
                    StringBuilder().append(Utilities.upperCaseFirst(squad.userList[0].firstName).trim().toString())
                            .append(", ")
                            .append(Utilities.upperCaseFirst(squad.userList[1].firstName).trim().toString())
                            .append(", ")
                            .append(Utilities.upperCaseFirst(squad.userList[2].firstName).trim().toString())
                            .append(", ")
                            .append(Utilities.upperCaseFirst(squad.userList[3].firstName + " " + squad.userList[2].lastName[0]).trim().toString())
                            .append(", ").append("(+ ").append(squad.userList.size - 4).append(" More)").toString()
                }
            }

            requireView().findViewById<TextView>(R.id.tvNames).text = name

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Loads one image with Glide, sized to the view's current laid-out width and height and
     * showing the default profile drawable while loading or on failure. A load that throws is only
     * printed.
     */
    private fun setSingleImage(iv: ImageView, path: String) {
        try {
            Glide.with(activity!!).load(path)
                .override(iv.width, iv.height)
                .error(R.drawable.img_profile_default)
                .placeholder(R.drawable.img_profile_default)
                .into(iv)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Switches the message panel to its loading state, showing only the loading indicator and
     * hiding the image, texts and retry button.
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
     * Fills the message panel with the given image, title, message and button text, hides the main
     * content and shows everything including the retry button, which onClick wires to getData.
     */
    override fun showError(title: String, message: String, image: Int, action: String) {
        requireView().findViewById<ImageView>(R.id.ivErrorImage).setImageResource(image)
        requireView().findViewById<TextView>(R.id.tvTitle).text = title
        requireView().findViewById<TextView>(R.id.tvMessage).text = message
        requireView().findViewById<TextView>(R.id.tvRetry).text = action
        requireView().findViewById<LinearLayout>(R.id.llMain).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llLoading).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.ivErrorImage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvMessage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvRetry).visibility = View.VISIBLE
    }

    /**
     * Same panel as showError but without the retry button. When the message contains the invite
     * phrase, that phrase becomes a tappable link.
     */
    override fun showMessage(title: String, message: String, image: Int) {
        requireView().findViewById<ImageView>(R.id.ivErrorImage).setImageResource(image)
        requireView().findViewById<TextView>(R.id.tvTitle).text = title
        requireView().findViewById<TextView>(R.id.tvMessage).text = message
        requireView().findViewById<LinearLayout>(R.id.llMain).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llLoading).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.ivErrorImage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvMessage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvRetry).visibility = View.GONE
        // The exact casing is checked here, while setClickableLink searches without regard to
        // case, so whenever this branch runs the phrase is found.
        if (message.contains("Invite your friends")) {
            setClickableLink("Invite your friends")
        }
    }

    /**
     * Closes any progress dialog still showing before creating a new one, so this fragment only
     * ever holds one dialog to dismiss later.
     */
    override fun checkPreGetData(requestType: String) {
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()
    }

    /**
     * Stops the swipe spinner only when the refresh listener started this request, then closes the
     * progress dialog if it is showing.
     */
    override fun onPosGetData(requestType: String) {
        if (isSwipeRefresh) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            isSwipeRefresh = false
        }
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
    }

    /**
     * Merges one page into the lists. An empty page returns before anything changes, so offset,
     * bLoadMore and the visible panels keep their previous state.
     */
    private fun setData(result: ResultDTO) {
        try {
            if (result.list.isEmpty()) {
                return
            }
            // Offset 0 means a first page, from the initial load, a refresh or the search icon, so
            // earlier rows are dropped instead of duplicated.
            if (offset == 0) {
                list.clear()
                mainList.clear()
            }
            mainList.addAll(result.list as ArrayList<UserDTO>)
            list.addAll(result.list as ArrayList<UserDTO>)

            mAdapter!!.notifyDataSetChanged()

            // A page as large as limit suggests more rows exist. For example, 100 rows move offset
            // from 0 to 100 and allow another load, while 37 rows stop further loading and leave
            // offset unchanged.
            if (result.list.size >= limit) {
                bLoadMore = true
                offset += limit
            } else {
                bLoadMore = false
            }

            // On any non-empty page, shows the picker content and hides both the existing-squad
            // section and the message panel.
            requireView().findViewById<LinearLayout>(R.id.llMain).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llMySquad).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Registers the observer for update responses. A success triggers a fresh user-list fetch, and
     * each error type opens a dialog. onPostUpdateData closes the progress dialog in every case.
     */
    override fun initUpdateData() {
        try {
            val updateDataObserver = Observer<LiveDataResult> { liveDataResult ->
                if (liveDataResult!!.isSuccess) {
                    getData()
                } else {
                    when (liveDataResult.errorType) {
                        -1 -> dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            liveDataResult.result.message
                        )
                        BaseInterface.NETWORK_ERROR -> dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.network_error)
                        )
                        BaseInterface.BASE_URL_MISSING -> {
                            BaseUrlTask(activity!!).getData()
                            dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.server_error)
                            )
                        }
                        BaseInterface.USER_INFO_MISSING -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                        400 -> dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            liveDataResult.result.message
                        )
                        BaseInterface.SERVER_ERROR -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                    }
                }
                onPostUpdateData(liveDataResult.requestType)
            }
            updateDataViewModel!!.successData.observe(this, updateDataObserver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Same single-dialog rule as checkPreGetData: any showing dialog is closed before a new one
     * opens for the update request.
     */
    override fun checkPreUpdateData(requestType: String) {
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()
    }

    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }

    }

    /**
     * Turns the first case-insensitive occurrence of linkText in tvMessage into a bold, tappable
     * span. LinkMovementMethod is set first because without it a TextView does not pass taps to
     * its spans. A text that cannot be cast to Spannable, or a span range that is invalid, ends in
     * the catch.
     */
    private fun setClickableLink(linkText: String) {
        try {
            requireView().findViewById<TextView>(R.id.tvMessage).movementMethod = LinkMovementMethod.getInstance()
            val startIndexOfLink = requireView().findViewById<TextView>(R.id.tvMessage).text.toString().toLowerCase().indexOf(linkText.toLowerCase())
            val spannableString = requireView().findViewById<TextView>(R.id.tvMessage).text as Spannable
            val clickableSpan = object : ClickableSpanApp(ContextCompat.getColor(activity!!, R.color.gradient_dark), true) {
                override fun onClick(widget: View) {
                    // Only the invite phrase has a target: it opens InviteFriend on top of this
                    // fragment with an empty argument bundle.
                    if (linkText == "Invite your friends") {
                        fragment = InviteFriend()
                        bundle = Bundle()
                        fragment!!.arguments = bundle
                        fragment!!.setTargetFragment(this@CreateSquadAddUser, 9090)
                        addFragmentWithoutRemove(R.id.container, fragment!!, "InviteFriendList")
                    }
                }
            }
            spannableString.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + linkText.length, 0)
            val boldSpan = StyleSpan(Typeface.BOLD)
            spannableString.setSpan(boldSpan, startIndexOfLink, startIndexOfLink + linkText.length, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun getViewDataFromSharedPref() {}

    /**
     * Closes a progress dialog that is still showing when the fragment is destroyed, so it does
     * not outlive the screen that opened it.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            if (dialogProgress != null) {
                if (dialogProgress!!.isShowing) {
                    dialogProgress!!.dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Restores this screen's header when a screen stacked on top returns. The user list is fetched
     * again only when the returned extras hold isLeave set to true.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initHeader()
        val bundle = data?.extras
        if (bundle != null && bundle.getBoolean("isLeave")) getData()
    }


}
