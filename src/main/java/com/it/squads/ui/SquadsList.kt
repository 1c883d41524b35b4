/*
 * Shows the signed-in user's squads, either as a paged two-column grid of matched squads or as one
 * summary card for the user's own squad, depending on the "type" argument. onCreate reads that
 * argument and obtains a GetDataViewModel. onViewCreated registers the LiveData observer, builds
 * the views and then calls getData, so every response arrives through the observer and goes to
 * setData or to the error and message panel. The shared fields list, offset, limit and bLoadMore
 * drive paging, and isSwipeRefresh decides whether a request shows the swipe spinner or the
 * progress dialog. Opening SquadDetails uses request code 9093; a result whose "update" extra is
 * true resets paging and reloads.
 */
package com.it.squads.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.Gson
import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.adapter.SquadAdapter
import com.it.squads.data.getdata.GetDataView
import com.it.squads.data.getdata.GetDataViewModel
import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.dto.ResultDTO
import com.it.squads.dto.SquadDTO
import com.it.squads.tasks.BaseUrlTask
import com.it.squads.util.AppSession
import com.it.squads.util.ClickableSpanApp
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.Utilities

/**
 * Implements the GetDataView hooks (showProgress, showError, showMessage, checkPreGetData,
 * onPosGetData) that bracket each request, and listens to app bar offsets so pull-to-refresh works
 * only while the bar is fully expanded.
 */
class SquadsList : BaseFragment(), View.OnClickListener, GetDataView,
    AppBarLayout.OnOffsetChangedListener {

    /**
     * Backing store handed to SquadAdapter by reference, so changing it and then calling
     * notifyDataSetChanged updates the grid; the summary card also reads its first element.
     */
    private val list: ArrayList<SquadDTO> = arrayListOf()
    /**
     * Request parameters, cleared and refilled on every getData call with token, limit and offset.
     */
    override var values: HashMap<String, String> = HashMap()
    override var getDataViewModel: GetDataViewModel? = null
    /**
     * Acts as both the request type passed to the view model and the display mode:
     * "my-match-squads-list" selects the paged grid, and any other value takes the single-card
     * branch of setData.
     */
    private var type: String = "my-squads-list"

    private var mAdapter: SquadAdapter? = null
    /**
     * Page size sent to the server, and also the threshold that decides whether another page may
     * exist.
     */
    private var limit = 80
    /**
     * Start index of the next page: reset to 0 by swipe refresh and by an "update" result, and
     * advanced by limit only when a full page arrives.
     */
    private var offset = 0
    private var mLinearLayoutManager: LinearLayoutManager? = null
    /**
     * Set only after a full page in match mode, and cleared as soon as the scroll listener
     * requests the next page, so each page is fetched once.
     */
    private var bLoadMore = false
    /**
     * When true, checkPreGetData skips the progress dialog and onPosGetData stops the swipe
     * spinner instead.
     */
    private var isSwipeRefresh = false

    /**
     * onCreate replaces type with the "type" argument when that key is present, so a value set
     * through setType before onCreate only survives if the arguments lack the key.
     */
    fun getType(): String {
        return type
    }

    fun setType(type: String) {
        this.type = type
    }

    fun getMAdapter(): SquadAdapter? {
        return mAdapter
    }

    fun setMAdapter(mAdapter: SquadAdapter?) {
        this.mAdapter = mAdapter
    }

    fun getLimit(): Int {
        return limit
    }

    /**
     * Changing limit changes both the page size requested and the item count the scroll listener
     * needs before it loads more.
     */
    fun setLimit(limit: Int) {
        this.limit = limit
    }

    fun getBLoadMore(): Boolean {
        return bLoadMore
    }

    fun setBLoadMore(bLoadMore: Boolean) {
        this.bLoadMore = bLoadMore
    }

    fun getMLinearLayoutManager(): LinearLayoutManager? {
        return mLinearLayoutManager
    }

    fun setMLinearLayoutManager(mLinearLayoutManager: LinearLayoutManager?) {
        this.mLinearLayoutManager = mLinearLayoutManager
    }

    /**
     * All setup runs inside one try block, so an exception at any step skips the steps after it
     * and is only printed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            bundle = arguments
            // The view model is scoped to this fragment, so its LiveData outlives a configuration
            // change of the fragment.
            getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
            appSession = AppSession.getInstance(activity!!)
            utilities = Utilities.getInstance(activity!!)

            if (bundle != null) {
                if (bundle!!.containsKey("type")) {
                    // The !! throws when the key maps to null; the surrounding catch absorbs it
                    // and the default type stays.
                    type = bundle!!.getString("type")!!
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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.squads_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The observer is registered and the views, adapter and swipe listener are built before
        // getData, because the request hooks and setData look those views up with requireView.
        initGetData()
        initHeader()
        initView()

        // Each app bar offset change goes to onOffsetChanged, which turns pull-to-refresh on or
        // off.
        requireView().findViewById<AppBarLayout>(R.id.ablAppbar).addOnOffsetChangedListener(this)

        getData()
    }

    /**
     * Unlocks the drawer and hides the host's header; onActivityResult calls it again, so this
     * state is reapplied whenever a result comes back. The casts require the host to be
     * MainActivity.
     */
    private fun initHeader() {
        if (activity == null) return

        (activity as MainActivity).setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        (activity as MainActivity).setHeaderVisibility(View.GONE)
    }

    private fun initView() {
        try {
            // Only the exact value "my-squads-list" gets the my_squad title; every other type gets
            // the matched-squad title.
            requireView().findViewById<TextView>(R.id.tvTitleHeader).text =
                if (type == "my-squads-list") getString(R.string.my_squad)
                else getString(R.string.my_matched_squad)
            requireView().findViewById<ImageView>(R.id.ivDrawerToggle).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvRetry).setOnClickListener(this)
            requireView().findViewById<CardView>(R.id.cvSquad).setOnClickListener(this)

            dialogProgress = dialogProgress(activity!!)

            setAdapter()

            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                .setColorSchemeColors(
                    *intArrayOf(
                        ContextCompat.getColor(
                            context!!,
                            R.color.gradient_light
                        )
                    )
                )

            // A swipe resets offset to 0, so in match mode setData clears the list before
            // appending the fresh first page.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                .setOnRefreshListener {
                    isSwipeRefresh = true
                    offset = 0
                    getData()
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * when(v) compares the clicked view by equality against views looked up again on each click,
     * which for View means the same instance.
     */
    override fun onClick(v: View?) {
        when (v) {
            requireView().findViewById<ImageView>(R.id.ivDrawerToggle) -> (activity as MainActivity).toggleNavigation()
            requireView().findViewById<CardView>(R.id.cvSquad) -> {
                // The card shows the first squad, which setData's single-card branch stores at
                // index 0.
                val squad = list[0]

                // The card opens details only in my-squads mode; in match mode the grid items
                // handle navigation instead.
                if (type == "my-squads-list") {
                    //Pass data for SquadDetails
                    bundle = Bundle()
                    fragment = SquadDetails()
                    bundle!!.putString("json_data", Gson().toJson(squad))
                    bundle!!.putString("type", type)
                    fragment!!.arguments = bundle
                    // Target fragment and code 9093 route the details screen's result back to
                    // onActivityResult here.
                    fragment!!.setTargetFragment(this, 9093)
                    // This fragment is kept underneath rather than removed, so its view and list
                    // stay alive while details is shown.
                    addFragmentWithoutRemove(R.id.container, fragment!!, "SquadDetails")
                }
            }
            // Retry repeats the request with the current offset, so a failed next-page load asks
            // for the same page again.
            requireView().findViewById<TextView>(R.id.tvRetry) -> getData()
        }
    }

    /**
     * An empty result returns at once, leaving the list and the message panel as they were. In
     * match mode pages are appended. With limit 80, a first page of 80 gives bLoadMore true and
     * offset 80; a following page of 30 makes the list 110 items, sets bLoadMore false and leaves
     * offset at 80.
     */
    private fun setData(r: ResultDTO) {
        try {
            if (r.list.isEmpty()) {
                return
            }

            if (type == "my-match-squads-list") {
                if (offset == 0) {
                    list.clear()
                }

                // The cast assumes r.list holds SquadDTO elements; otherwise the exception is
                // caught and the list is left partly updated.
                list.addAll(r.list as ArrayList<SquadDTO>)
                mAdapter!!.notifyDataSetChanged()

                if (r.list.size >= limit) {
                    bLoadMore = true
                    offset += limit
                } else {
                    bLoadMore = false
                }

                requireView().findViewById<RecyclerView>(R.id.rvList).visibility = View.VISIBLE
            } else {
                // Any other type replaces the list, hides the grid and fills the summary card from
                // the first squad.
                list.clear()
                list.addAll(r.list as ArrayList<SquadDTO>)

                requireView().findViewById<RecyclerView>(R.id.rvList).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.llMySquad).visibility = View.VISIBLE
                setSquadData(r.list[0] as SquadDTO)
            }

            // Hides the loading and message panel once data is shown.
            requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The values map is rebuilt on each call so parameters from a previous call never carry over.
     * Any extra strings are forwarded to fetchData, and the response arrives later through the
     * observer set up in initGetData.
     */
    override fun getData(vararg data: String) {
        values.clear()
        // Requires a signed-in user in appSession; a null user throws here before any request is
        // made.
        values.put("token", appSession!!.user!!.token)
        values.put("limit", (limit).toString())
        values.put("offset", offset.toString())
        checkPreGetData(type)

        getDataViewModel!!.fetchData(values, appSession!!, utilities!!, type, *data)
    }

    /**
     * Builds the grid and its adapter, wires item clicks to SquadDetails and adds the scroll
     * listener that loads further pages.
     */
    private fun setAdapter() {
        try {
            mLinearLayoutManager = LinearLayoutManager(
                activity,
                LinearLayoutManager.VERTICAL,
                false
            )

            requireView().findViewById<RecyclerView>(R.id.rvList).layoutManager =
                mLinearLayoutManager

            // The RecyclerView ends up with this two-column GridLayoutManager, which fits in
            // mLinearLayoutManager because GridLayoutManager extends LinearLayoutManager; the
            // scroll listener reads it.
            mLinearLayoutManager = GridLayoutManager(activity, 2)
            requireView().findViewById<RecyclerView>(R.id.rvList).layoutManager =
                mLinearLayoutManager

            // The adapter receives the same list instance that setData mutates.
            mAdapter = SquadAdapter(
                activity!!,
                list
            )

            requireView().findViewById<RecyclerView>(R.id.rvList).adapter = mAdapter
            mAdapter!!.setOnClickCallback(object : OnClickListenerApp.OnClickCallback {
                override fun onClicked(view: View?, position: Int) {
                    // position indexes the adapter's list, which is the same instance as this
                    // fragment's list.
                    val squad = mAdapter!!.list[position] as SquadDTO

                    //Pass data for SquadDetails
                    if (type == "my-match-squads-list") {
                        // Matched squads carry description and location in their first
                        // squadDetails entry; copying them to the top level before serializing
                        // gives SquadDetails the same fields in both modes. squadDetails must not
                        // be empty.
                        squad.description = squad.squadDetails[0].description
                        squad.squadsLocation = squad.squadDetails[0].squadsLocation
                    }

                    bundle = Bundle()
                    fragment = SquadDetails()
                    // The squad goes to SquadDetails as a Gson JSON string under "json_data",
                    // together with the current type.
                    bundle!!.putString("json_data", Gson().toJson(squad))
                    bundle!!.putString("type", type)
                    fragment!!.arguments = bundle
                    fragment!!.setTargetFragment(this@SquadsList, 9093)
                    addFragmentWithoutRemove(
                        R.id.container,
                        fragment!!,
                        "SquadDetails"
                    )
                }
            })

            requireView().findViewById<RecyclerView>(R.id.rvList)
                .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    // Loads the next page when the last item is fully visible. With 80 items, the
                    // last fully visible position 79 equals total - 1; if bLoadMore is true and 80
                    // >= limit, getData requests offset 80. Clearing bLoadMore stops further
                    // scroll events from repeating the request before the response arrives.
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        val total = mLinearLayoutManager!!.itemCount
                        if (mLinearLayoutManager!!.findLastCompletelyVisibleItemPosition() == total - 1) {
                            if (bLoadMore && total >= limit) {
                                getData()
                                bLoadMore = false
                            }
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //Get Data
    override fun initGetData() {
        // onPosGetData runs first so the spinner or dialog is dismissed whatever the outcome.
        // Error codes 404 and -1 show a server error with retry, 3 a network error with retry, 400
        // the server's message without retry, 4 and 5 an OK dialog; any other code only dismisses
        // the progress.
        val resultObserver = Observer<LiveDataResult> { result ->
            onPosGetData(result!!.requestType)
            if (result.isSuccess) {
                setData(result.result)
            } else {
                when (result.errorType) {
                    400
                    ->showMessage(
                        getString(R.string.whoops),
                        result.message,
                        R.drawable.no_record_found
                    )
                    404
                    -> showError(
                        getString(R.string.whoops),
                        resources.getString(R.string.server_error),
                        R.drawable.something_went_wrong,
                        getString(R.string.try_again)
                    )
                    3
                    -> showError(
                        getString(R.string.no_internet_connection),
                        resources.getString(R.string.network_error),
                        R.drawable.no_record_found,
                        getString(R.string.try_again)
                    )
                    4
                    -> dialogOK(
                        activity!!,
                        resources.getString(R.string.whoops),
                        resources.getString(R.string.user_info_missing)
                    )
                    5
                    -> {
                        // Code 5 starts BaseUrlTask before telling the user about the server
                        // error.
                        BaseUrlTask(activity!!).getData()
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.server_error)
                        )
                    }
                    -1 -> showError(
                        getString(R.string.whoops),
                        getString(R.string.server_error),
                        R.drawable.something_went_wrong,
                        getString(R.string.try_again)
                    )
                }
            }
        }

        // With the fragment as lifecycle owner, updates are delivered only while it is at least
        // started, and the observer is removed when the fragment is destroyed.
        getDataViewModel!!.successData.observe(this, resultObserver)
    }

    /**
     * Shows the panel with only the loading indicator, hiding image, texts and retry.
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
     * Fills and shows the full error panel with a retry button labelled by action; tapping it
     * calls getData through onClick.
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
     * Like showError but without retry, and it also hides the grid so the message replaces the
     * list.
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

        requireView().findViewById<RecyclerView>(R.id.rvList).visibility = View.GONE

        //Spanned on message TextView about search squads
        if (message.toLowerCase().contains("keep swiping!"))
            setClickableLink("keep swiping!")
    }

    override fun checkPreGetData(requestType: String) {
        // Swipe refreshes already show their own spinner, so the progress dialog appears only for
        // other requests.
        if (!isSwipeRefresh) {
            dialogProgress(activity!!).show()
            dialogProgress(activity!!).show()
        }
    }

    override fun onPosGetData(requestType: String) {
        // Stops the swipe spinner only when the request came from a swipe; the progress dialog is
        // dismissed in every case.
        if (isSwipeRefresh) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                .isRefreshing = false
        }
        dialogProgress(activity!!).dismiss()
    }

    //Activity Result
    override fun onDestroy() {
        // When this fragment has a target and a nonzero request code, the target's
        // onActivityResult is called with RESULT_OK and an empty Intent as this fragment is
        // destroyed; that Intent has no "update" extra.
        super.onDestroy()
        try {
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(
                    targetRequestCode,
                    Activity.RESULT_OK,
                    Intent()
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs for every result code, so the drawer and header state of this screen is reapplied
        // whenever a child screen reports back.
        initHeader()

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                9093 -> {
                    // Only a 9093 result whose extras hold "update" set to true resets offset to 0
                    // and reloads; a missing key or false leaves the list unchanged.
                    if(data != null && data.extras != null){
                        val extras = data.extras!!
                        if (extras.containsKey("update")) {
                            if (extras.getBoolean("update")) {
                                offset = 0
                                getData()
                            }
                        }
                    }
                }
            }
        }
    }

    // ********************* For swipe enable/disable ********************************//
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        // AppBarLayout reports 0 at full expansion and negative offsets while collapsing.
        try {
            // Pull-to-refresh is enabled only while the app bar is fully expanded (offset 0).
            val isEnabled = verticalOffset == 0
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled =
                isEnabled
        } catch (e: ArithmeticException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //Spanned on message TextView about search squads
    private fun setClickableLink(linkText: String) {
        // Setting the movement method first makes TextView hold its text as a Spannable, which the
        // cast below needs, and lets taps reach the ClickableSpan.
        try {
            requireView().findViewById<TextView>(R.id.tvMessage).movementMethod =
                LinkMovementMethod.getInstance()

            // Lowercasing both strings finds the first case-insensitive match; for this ASCII
            // phrase the index is also valid in the original text, since lowercasing keeps its
            // length.
            val startIndexOfLink =
                requireView().findViewById<TextView>(R.id.tvMessage).text.toString().toLowerCase()
                    .indexOf(linkText.toLowerCase())

            // The span covers exactly the phrase: for a start of 20 and the 13-character phrase,
            // the end is 33.
            val endIndexOfLink = startIndexOfLink + linkText.length

            val spannable =
                requireView().findViewById<TextView>(R.id.tvMessage).text as Spannable

            spannable.setSpan(object : ClickableSpanApp(
                ContextCompat.getColor(
                    activity!!,
                    R.color.gradient_dark
                ), true
            ) {
                override fun onClick(widget: View) {
                    //Navigate to Search
                    fragment = Search()
                    fragment!!.setTargetFragment(this@SquadsList, 9090)
                    addFragmentWithoutRemove(
                        R.id.container,
                        fragment!!,
                        "Search"
                    )
                }
            }, startIndexOfLink, endIndexOfLink, 0)
            // Bolds the same range the clickable span covers.
            spannable.setSpan(
                StyleSpan(Typeface.BOLD),
                startIndexOfLink,
                endIndexOfLink,
                0
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //********************* For SetSquadData  ********************************//
    private fun setSquadData(squad: SquadDTO) {
        // Fills the my-squad card: category name and image, location, up to four member photos and
        // a comma-separated list of names. Slot layout depends on the member count, and the shared
        // try block means any index error leaves the card partly filled.
        try {
            // Base URL for user images; each member's image name is appended to it.
            val prefix = appSession!!.urls!!.userImage

            //Set category
            requireView().findViewById<TextView>(R.id.tvCategory).layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            // Uses only the first category entry, so category must not be empty.
            requireView().findViewById<TextView>(R.id.tvCategory).text =
                Utilities.upperCaseFirst(squad.category[0].categoryName)

            //Set location
            requireView().findViewById<TextView>(R.id.tvLocation).text =
                Utilities.upperCaseFirst(squad.squadsLocation)

            //For Category Image
            Glide.with(activity!!).load(
                appSession!!.urls!!.category + squad.category[0].image
            )
                .override(
                    requireView().findViewById<ImageView>(R.id.ivCategory).measuredWidth,
                    requireView().findViewById<ImageView>(R.id.ivCategory).measuredHeight
                )
                .error(R.mipmap.ic_launcher_round)
                .placeholder(R.mipmap.ic_launcher_round)
                .into(requireView().findViewById<ImageView>(R.id.ivCategory))

            //When images is 3 or less then use collapsedParams
            val collapsedParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0
            )

            // Every call first gives all four slots equal weight, which undoes any collapse a
            // previous squad applied to the same views.
            val equalWeightParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1.0f
            )

            requireView().findViewById<ImageView>(R.id.ivImage1).layoutParams = equalWeightParams
            requireView().findViewById<ImageView>(R.id.ivImage2).layoutParams = equalWeightParams
            requireView().findViewById<ImageView>(R.id.ivImage3).layoutParams = equalWeightParams
            requireView().findViewById<RelativeLayout>(R.id.ivRLMore).layoutParams = equalWeightParams

            //Set images & names according to members count
            val names: String

            // Two members fill ivImage1 and ivImage3 and collapse ivImage2 and ivRLMore. Three
            // members fill ivImage1, 3 and 4 and collapse ivImage2. Four or more fill all four.
            // Each member needs at least one entry in imageList.
            when (squad.userList.size) {
                2 -> {
                    setSingleImage(
                        requireView().findViewById(R.id.ivImage1),
                        prefix + squad.userList[0].imageList[0].image
                    )
                    setSingleImage(
                        requireView().findViewById(R.id.ivImage3),
                        prefix + squad.userList[1].imageList[0].image
                    )

                    // Zero height and zero weight leave the slot no space in its weighted parent,
                    // so the remaining slots share the height.
                    collapsedParams.weight = 0.0f
                    requireView().findViewById<ImageView>(R.id.ivImage2).layoutParams = collapsedParams
                    requireView().findViewById<RelativeLayout>(R.id.ivRLMore).layoutParams = collapsedParams

                    names = Utilities.upperCaseFirst(squad.userList[0].firstName).trim() +
                            ", " + Utilities.upperCaseFirst(squad.userList[1].firstName).trim()

                }
                3 -> {
                    setSingleImage(
                        requireView().findViewById(R.id.ivImage1),
                        prefix + squad.userList[0].imageList[0].image
                    )
                    setSingleImage(
                        requireView().findViewById(R.id.ivImage3),
                        prefix + squad.userList[1].imageList[0].image
                    )
                    setSingleImage(
                        requireView().findViewById(R.id.ivImage4),
                        prefix + squad.userList[2].imageList[0].image
                    )

                    collapsedParams.weight = 0.0f
                    requireView().findViewById<ImageView>(R.id.ivImage2).layoutParams = collapsedParams

                    names = Utilities.upperCaseFirst(squad.userList[0].firstName).trim() +
                            ", " + Utilities.upperCaseFirst(squad.userList[1].firstName).trim() +
                            ", " + Utilities.upperCaseFirst(squad.userList[2].firstName).trim()
                }
                4 -> {
                    setSingleImage(
                        requireView().findViewById(R.id.ivImage1),
                        prefix + squad.userList[0].imageList[0].image
                    )
                    setSingleImage(
                        requireView().findViewById(R.id.ivImage2),
                        prefix + squad.userList[1].imageList[0].image
                    )
                    setSingleImage(
                        requireView().findViewById(R.id.ivImage3),
                        prefix + squad.userList[2].imageList[0].image
                    )
                    setSingleImage(
                        requireView().findViewById(R.id.ivImage4),
                        prefix + squad.userList[3].imageList[0].image
                    )

                    names = Utilities.upperCaseFirst(squad.userList[0].firstName).trim() +
                            ", " + Utilities.upperCaseFirst(squad.userList[1].firstName).trim() +
                            ", " + Utilities.upperCaseFirst(squad.userList[2].firstName).trim() +
                            ", " + Utilities.upperCaseFirst(squad.userList[3].firstName).trim()
                }
                else -> {
                    setSingleImage(
                        requireView().findViewById(R.id.ivImage1),
                        prefix + squad.userList[0].imageList[0].image
                    )
                    setSingleImage(
                        requireView().findViewById(R.id.ivImage2),
                        prefix + squad.userList[1].imageList[0].image
                    )
                    setSingleImage(
                        requireView().findViewById(R.id.ivImage3),
                        prefix + squad.userList[2].imageList[0].image
                    )
                    setSingleImage(
                        requireView().findViewById(R.id.ivImage4),
                        prefix + squad.userList[3].imageList[0].image
                    )

                    // Five or more members list four names and then count the rest: six members
                    // end with "(+ 2 More)".
                    names = Utilities.upperCaseFirst(squad.userList[0].firstName).trim() +
                            ", " + Utilities.upperCaseFirst(squad.userList[1].firstName).trim() +
                            ", " + Utilities.upperCaseFirst(squad.userList[2].firstName).trim() +
                            ", " + Utilities.upperCaseFirst(squad.userList[3].firstName + " " + squad.userList[2].lastName[0]).trim() +
                            ", (+ " + (squad.userList.size - 4) + " More)"
                }

            }

            //Set names
            requireView().findViewById<TextView>(R.id.tvNames).text = names
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Loads path into imageView at the view's current width and height, showing the default
     * profile drawable while loading and on failure; an exception such as a detached activity is
     * caught and printed.
     */
    private fun setSingleImage(imageView: ImageView, path: String) {
        try {
            Glide.with(activity!!).load(path)
                .override(imageView.width, imageView.height)
                .error(R.drawable.img_profile_default)
                .placeholder(R.drawable.img_profile_default)
                .into(imageView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
