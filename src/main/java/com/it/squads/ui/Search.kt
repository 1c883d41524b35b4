/*
 * Shows squads one at a time as a swipeable card and sends likes to the server. getData requests
 * "squads-list" through GetDataViewModel, and the observer set up in initGetData passes a
 * successful result to setData, which fills list. showTopCard then copies list[0] into card, the
 * one-item list the adapter draws. A like, by button or right swipe, posts "like-squads" through
 * UpdateDataViewModel; the card is dropped only when the initUpdateData observer sees success,
 * where a match also opens MainActivity's match dialog. A pass drops the card at once, and loading
 * failures go to the message panel while like failures go to dialogs.
 */
package com.it.squads.ui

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
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.adapter.SquadCardAdapter
import com.it.squads.data.getdata.GetDataView
import com.it.squads.data.getdata.GetDataViewModel
import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.data.updatedata.UpdateDataView
import com.it.squads.data.updatedata.UpdateDataViewModel
import com.it.squads.dto.MatchSquadResponseDTO
import com.it.squads.dto.ResultDTO
import com.it.squads.dto.SquadDTO
import com.it.squads.tasks.BaseUrlTask
import com.it.squads.util.AppSession
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.Utilities
import com.it.squads.util.BaseInterface

/**
 * The swipe screen: squads from "squads-list" are shown one card at a time (the top card is
 * list[0]). Like posts "like-squads" and shows the match dialog on a match; pass moves to the next card.
 */
class Search : BaseFragment(), View.OnClickListener, GetDataView, UpdateDataView {

    /**
     * Request parameters for "squads-list", cleared and refilled on each getData call; upValues
     * plays the same part for "like-squads".
     */
    override var values: HashMap<String, String> = HashMap()
    override var getDataViewModel: GetDataViewModel? = null
    override var upValues: HashMap<String, String> = HashMap()
    override var updateDataViewModel: UpdateDataViewModel? = null

    /**
     * Squads still to be shown, in server order. Index 0 is the top card, and each pass or
     * accepted like removes it, so the list shrinks by one per decision.
     */
    private val list: ArrayList<SquadDTO> = arrayListOf()
    /** Holds only the top card, the one the adapter shows. */
    private val card: ArrayList<SquadDTO> = arrayListOf()
    private var mAdapter: SquadCardAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            // "are_active" and "from" come from MainActivity, which itself opens the user's own
            // squad over this screen.
            bundle = arguments
            // Both view models come from this fragment's ViewModelProviders store, so repeated
            // lookups return the same instances while the fragment lives.
            getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
            updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
            appSession = AppSession.getInstance(activity!!)
            utilities = Utilities.getInstance(activity!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observers are registered and the views bound before getData runs, because the result
        // reaches setData and showTopCard, which use the views and the mAdapter that initView sets
        // up.
        initGetData()
        initUpdateData()
        initHeader()
        initView()
        getData()
    }

    private fun initHeader() {
        // With no host activity the header is left as it is; otherwise the host is taken to be
        // MainActivity.
        if (activity == null) return
        (activity as MainActivity).setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        (activity as MainActivity).setHeaderVisibility(View.GONE)
    }

    private fun initView() {
        try {
            requireView().findViewById<TextView>(R.id.tvTitleHeader).text = getString(R.string.find_a_squad)
            requireView().findViewById<ImageView>(R.id.ivDrawerToggle).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvRetry).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivLike).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivPass).setOnClickListener(this)
            dialogProgress = dialogProgress(activity!!)

            requireView().findViewById<RecyclerView>(R.id.rvList).layoutManager = LinearLayoutManager(activity)
            // The adapter is given card, not list, so it never holds more than one squad, and
            // every click and swipe concerns position 0.
            mAdapter = SquadCardAdapter(activity!!, card)
            requireView().findViewById<RecyclerView>(R.id.rvList).adapter = mAdapter
            mAdapter!!.setOnClickCallback(OnClickListenerApp.OnClickCallback { _, position ->
                bundle = Bundle()
                fragment = SquadDetails()
                // The tapped squad is handed over as JSON with type "search", and
                // setTargetFragment records this fragment, with request code 9090, for the details
                // screen.
                bundle!!.putString("json_data", Gson().toJson(card[position]))
                bundle!!.putString("type", "search")
                fragment!!.arguments = bundle
                fragment!!.setTargetFragment(this@Search, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "SquadDetails")
            })

            // Swiping the card right likes it, left passes it.
            ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
                // Returning false turns drag-to-reorder off, so only horizontal swipes are
                // handled.
                override fun onMove(rv: RecyclerView, holder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false
                // A left swipe goes to passSwipe, whose showTopCard rebinds the adapter with the
                // next squad, so no separate notify is needed on that path.
                override fun onSwiped(holder: RecyclerView.ViewHolder, direction: Int) {
                    if (direction == ItemTouchHelper.RIGHT) {
                        // The swipe has moved the card view off screen, but the squad stays in
                        // list until the server accepts the like. Item 0 is rebound to bring it
                        // back, and if the like fails it simply remains the top card.
                        mAdapter!!.notifyItemChanged(0)
                        likeSwipe()
                    } else passSwipe()
                }
            }).attachToRecyclerView(requireView().findViewById(R.id.rvList))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View?) {
        // Each view is looked up again and matched by equality, which for View is identity, so v
        // must be one of these four views for anything to happen.
        when (v) {
            requireView().findViewById<ImageView>(R.id.ivDrawerToggle) -> (activity as MainActivity).toggleNavigation()
            requireView().findViewById<TextView>(R.id.tvRetry) -> getData()
            requireView().findViewById<ImageView>(R.id.ivLike) -> likeSwipe()
            requireView().findViewById<ImageView>(R.id.ivPass) -> passSwipe()
        }
    }

    /**
     * Likes the top card; SquadDetails opened with type "search" calls this too. The card is removed
     * when the server accepts the like.
     */
    fun likeSwipe() {
        // An empty list means no card is showing, so the like is ignored; passSwipe does the same.
        if (list.isEmpty()) return
        val squad = list[0]
        upValues.clear()
        // The !! calls throw if the session has no logged-in user.
        upValues["token"] = appSession!!.user!!.token
        upValues["squad_id"] = squad.id
        // Only the first category's id is sent; a squad without categories sends an empty string.
        upValues["category_id"] = if (squad.category.size > 0) squad.category[0].id else ""
        // Member ids are joined with commas: members with ids 3 and 7 give "3,7", and no members
        // give an empty string.
        upValues["squad_users_id"] = squad.userList.joinToString(",") { it.id }
        // checkPreUpdateData shows the progress dialog, which onPostUpdateData dismisses when the
        // initUpdateData observer receives the result.
        checkPreUpdateData("like-squads")
        updateDataViewModel!!.updateData(upValues, appSession!!, utilities!!, "like-squads")
    }

    fun passSwipe() {
        if (list.isEmpty()) return
        // A pass is only local: no request is sent, and the squad is simply gone from this
        // session's list.
        list.removeAt(0)
        showTopCard()
    }

    private fun showTopCard() {
        // card mirrors list: it holds list[0] or nothing. Once list is empty, the no-record
        // message replaces the card and the buttons.
        card.clear()
        if (list.isNotEmpty()) card.add(list[0])
        mAdapter!!.notifyDataSetChanged()
        if (list.isEmpty()) showMessage(getString(R.string.whoops), getString(R.string.no_record_found), R.drawable.no_record_found)
    }

    private fun setData(r: ResultDTO) {
        list.clear()
        // addAll copies the server's items, so later removals from list leave r.list untouched.
        // The cast throws ClassCastException if r.list is not an ArrayList.
        list.addAll(r.list as ArrayList<SquadDTO>)
        // The list and buttons are shown before showTopCard, which hides them again through
        // showMessage when the server returned no squads.
        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.rvList).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llButtons).visibility = View.VISIBLE
        showTopCard()
    }

    override fun getData(vararg data: String) {
        values.clear()
        values["token"] = appSession!!.user!!.token
        checkPreGetData("squads-list")
        // Extra strings are passed through to fetchData; the retry button calls getData with none.
        getDataViewModel!!.fetchData(values, appSession!!, utilities!!, "squads-list", *data)
    }

    override fun initGetData() {
        // Each result first dismisses the progress dialog, then either fills the list or shows the
        // failure. Code 400 shows the server's message, a network error or an unknown code shows
        // the retry button, and a missing base URL starts BaseUrlTask to load it while reporting a
        // server error.
        getDataViewModel!!.successData.observe(this, Observer<LiveDataResult> { result ->
            onPosGetData(result!!.requestType)
            if (result.isSuccess) {
                setData(result.result)
            } else {
                when (result.errorType) {
                    400 -> showMessage(getString(R.string.whoops), result.result.message, R.drawable.no_record_found)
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
        updateDataViewModel!!.successData.observe(this, Observer<LiveDataResult> { result ->
            onPostUpdateData(result!!.requestType)
            if (result.isSuccess) {
                // A successful like carries a MatchSquadResponseDTO; the cast throws if data has
                // another type.
                val dto = result.result.data as MatchSquadResponseDTO
                // The liked squad leaves the stack before any match dialog appears; isMatch must
                // be exactly "yes" for the dialog to show.
                passSwipe()
                if (dto.isMatch == "yes") (activity as MainActivity).showMatchDialog(dto)
            } else {
                when (result.errorType) {
                    // Like failures go to dialogs rather than the message panel, so the top card
                    // and buttons stay usable. Codes 400 and -1 show the server's own message.
                    400, -1 -> dialogOK(activity!!, getString(R.string.whoops), result.result.message)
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

    /**
     * Puts the message panel in its loading state: only the loading row is visible, with the
     * image, texts and retry hidden.
     */
    override fun showProgress() {
        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llLoading).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ivErrorImage).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvMessage).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvRetry).visibility = View.GONE
    }

    override fun showError(title: String, message: String, image: Int, action: String) {
        // showMessage hides tvRetry, so the retry label and visibility must be set after it.
        showMessage(title, message, image)
        requireView().findViewById<TextView>(R.id.tvRetry).text = action
        requireView().findViewById<TextView>(R.id.tvRetry).visibility = View.VISIBLE
    }

    override fun showMessage(title: String, message: String, image: Int) {
        // Fills and shows the message panel and hides the card list and the like and pass buttons;
        // setData is what shows them again.
        requireView().findViewById<ImageView>(R.id.ivErrorImage).setImageResource(image)
        requireView().findViewById<TextView>(R.id.tvTitle).text = title
        requireView().findViewById<TextView>(R.id.tvMessage).text = message

        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llLoading).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.ivErrorImage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvMessage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvRetry).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.rvList).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llButtons).visibility = View.GONE
    }

    override fun checkPreGetData(requestType: String) {
        // The same progress dialog is shown for every request type, and onPosGetData dismisses it
        // when the result arrives.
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
        // A screen opened over this one may have changed the header and drawer mode.
        initHeader()
    }
}
