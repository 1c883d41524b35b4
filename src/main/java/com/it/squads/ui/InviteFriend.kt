/*
 * Shows a screen with two tabs: friends (incoming requests plus current friends) and invitations
 * to phone contacts. On view creation it builds the three list adapters and reads the device
 * contacts on an IO thread. It posts them as an "invite-friend-list" update, and that response
 * then triggers the "friend-list" fetch. Two LiveData observers route results into setData or the
 * error handlers, keyed by requestType, and selectionMode decides whether setDataFriend or
 * setDataInvite renders. Users with no saved mobile number get a prompt that opens a bottom sheet;
 * after a Firebase phone sign-in, the number is posted as "update-mobile-number" and the contact
 * scan restarts.
 */
package com.it.squads.ui

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.ContactsContract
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
import android.view.inputmethod.EditorInfo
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
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.gson.Gson
import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.adapter.FriendAdapter
import com.it.squads.adapter.FriendRequestAdapter
import com.it.squads.adapter.InviteFriendAdapter
import com.it.squads.chat.SingleChat
import com.it.squads.data.getdata.GetDataView
import com.it.squads.data.getdata.GetDataViewModel
import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.data.updatedata.UpdateDataView
import com.it.squads.data.updatedata.UpdateDataViewModel
import com.it.squads.dialog.DialogProgress
import com.it.squads.dto.ChatDTO
import com.it.squads.dto.ContactsDTO
import com.it.squads.dto.UserDTO
import com.it.squads.roundview.RoundEditText
import com.it.squads.roundview.RoundTextView
import com.it.squads.tasks.BaseUrlTask
import com.it.squads.util.AppSession
import com.it.squads.util.BaseInterface
import com.it.squads.util.ClickableSpanApp
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.Utilities

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves as the view for both GetDataViewModel and UpdateDataViewModel. Those interfaces declare
 * the request maps and the before and after hooks overridden below, and the click listener
 * interface sends the header, tab, search and send-invites taps to onClick.
 */
class InviteFriend : BaseFragment(), View.OnClickListener, GetDataView, UpdateDataView {

    /**
     * Set in onCreate and observed in initGetData; getData sends every list fetch through it, and
     * responses are told apart by their requestType.
     */
    override var getDataViewModel: GetDataViewModel? = null
    /**
     * Friend adapter over the list field. It is created once in setFriendAdapter, and
     * setDataFriend checks the adapter's own list, not the backing field, to decide what to show.
     */
    lateinit var mAdapter: FriendAdapter
    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * Parameters for getData; the map is cleared and refilled on each call, so it only ever holds
     * the latest fetch's keys.
     */
    override var values: HashMap<String, String> = HashMap()
    /**
     * Shared parameter map for every update call: invites, unfriend, status, mobile number and the
     * invite list. Each sender clears it first, so keys from one request type are not carried into
     * the next.
     */
    override var upValues: HashMap<String, String> = HashMap()
    /**
     * Paging values sent with every getData call. Nothing in this class reassigns them, so each
     * fetch asks for the first 100 items from offset 0.
     */
    private var limit: Int = 100
    private var offset: Int = 0
    lateinit var mFriendRequestAdapter: FriendRequestAdapter
    lateinit var inviteFriendAdapter: InviteFriendAdapter
    /**
     * Set by pull-to-refresh so that checkPreGetData skips the modal progress dialog while the
     * refresh spinner is visible. onPosGetData clears it, and so does the start of a contact scan.
     */
    private var isSwipeRefresh: Boolean = false
    /**
     * Position of the friend last sent for unfriending; it stays -1 until the first unfriend tap.
     */
    var removedItem = -1
    /**
     * Current tab, either "friend-list" or "invite-friend-list". The search watchers, onClick and
     * setData all branch on it, and setDataFriend returns early unless it is "friend-list".
     */
    private var selectionMode: String = "invite-friend-list"
    /**
     * Backing list for mAdapter, refilled from result.list of a friend-list response.
     */
    private val list = ArrayList<Any>()
    /**
     * Backing list for mFriendRequestAdapter, refilled from result.subList of a friend-list
     * response.
     */
    private val friendRequestList = ArrayList<Any>()
    /**
     * True from the start of a contact scan until the scan finishes on the IO thread. While it is
     * set, GetData responses skip onPosGetData and setData skips rendering the active tab, so the
     * dialog opened for the scan stays up.
     */
    private var isGetContactInProgress = false
    private var mAuth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Step of the mobile-number sheet. This class sets it back to 0 whenever the sheet returns to
     * number entry: on cancel, on tapping the shown number, or after a failed
     * update-mobile-number.
     */
    var setMobileNumberType = 0
    var storedVerificationId: String = ""
    var resendToken: PhoneAuthProvider.ForceResendingToken? = null
    /**
     * Number being verified. It is sent to the server after a successful Firebase sign-in and
     * written into the session user when update-mobile-number succeeds.
     */
    var mobileNumber: String = ""
    /**
     * Replaced by a new sheet on every showBottomSheetDialog call; the update-mobile-number
     * success handler dismisses it.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null
    private var searchText = ""
    /**
     * These three views are looked up from the current bottom sheet in showBottomSheetDialog, so
     * they stay null until the sheet has been shown at least once. The update-mobile-number
     * failure branch expects them to be set.
     */
    var etReportUser: EditText? = null
    var etOTP: EditText? = null
    var tvMobileNumber: TextView? = null
    /**
     * Contacts from the last scan, one entry for each contact that has a phone number. The list is
     * written on the IO thread and serialized by getInviteFriend on the main thread after onNext.
     */
    private val contactList = ArrayList<ContactsDTO>()
    /**
     * Backing list for inviteFriendAdapter, taken from result.subList of an invite-friend-list
     * response. The send button and the selection callback scan it for entries with isSelected
     * set.
     */
    private val inviteFriendList = ArrayList<Any>()



    /**
     * Only inflates the layout; all view setup waits for onViewCreated, where requireView can be
     * used.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(
            R.layout.invite_friend,
            container, false
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            // Keeps the incoming arguments in the base fragment's bundle field; later navigation
            // in this class overwrites it with new bundles.
            bundle = arguments

            // The session, utilities and both view models are set up here before any view exists.
            // The !! reads in the request methods depend on this block completing, because an
            // exception here is only printed.
            appSession = AppSession.getInstance(activity!!)
            utilities = Utilities.getInstance(activity!!)
            // ViewModelProviders.of(this) scopes both view models to this fragment, so they are
            // kept across configuration changes of the same fragment.
            getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
            updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mAuth = FirebaseAuth.getInstance()

        // The adapters must exist before getContactList starts, because its responses reach
        // setData, which uses all three lateinit adapters.
        initGetData()
        initHeader()
        initView()

        setInviteFriendAdapter()
        setFriendAdapter()
        setFriendRequestAdapter()

        // The update observer is registered before getContactList sends its first
        // invite-friend-list update.
        initUpdateData()
        getContactList()

    }

    private fun initHeader() {
        // Returns when the fragment is detached. Otherwise it unlocks the activity drawer and
        // hides the shared header, and onActivityResult runs it again to restore that state.
        if (activity == null) return
        (activity as MainActivity).setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        (activity as MainActivity).setHeaderVisibility(View.GONE)
    }

    private fun initView() {
        try {
            // The two tab buttons, back, the add icon and the requests See all link all go to
            // onClick, which tells them apart by comparing the clicked view.
            requireView().findViewById<RoundTextView>(R.id.rtvFriends).setOnClickListener(this)
            requireView().findViewById<RoundTextView>(R.id.rtvInvite).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivAddInvite).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvSeeAll).setOnClickListener(this)
            // The invite section and the send-invites button start hidden. setDataInvite shows the
            // section, and the invite adapter callback shows the button once a contact is
            // selected.
            requireView().findViewById<LinearLayout>(R.id.llInviteView).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.cvButton1).setOnClickListener(this)
            requireView().findViewById<FrameLayout>(R.id.cvButton1).visibility = View.GONE

            requireView().findViewById<ImageView>(R.id.ivSearchClose).setOnClickListener(this)
            // Both search fields filter the same way. A non-empty query filters the active tab's
            // adapters. An empty query refilters only if the user has a saved mobile number;
            // otherwise the phone-number prompt replaces the main content.
            requireView().findViewById<RoundEditText>(R.id.etSearch1).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Example: in the friends tab with no saved number, clearing the field hides
                    // rlMain and shows llMobileNumber with the clickable prompt instead of
                    // refiltering.
                    if (TextUtils.isEmpty(s!!.trim())) {
                        if (selectionMode == "friend-list") {
                            if (appSession!!.user!!.mobileNumber.isNotEmpty()) {
                                mFriendRequestAdapter.filter.filter(s.trim())
                                mAdapter.filter.filter(s.trim())
                            } else {
                                requireView().findViewById<LinearLayout>(R.id.llMobileNumber).visibility = View.VISIBLE
                                requireView().findViewById<RelativeLayout>(R.id.rlMain).visibility = View.GONE
                                setClickableLink()
                            }
                        } else {
                            if (appSession!!.user!!.mobileNumber.isNotEmpty()) {
                                inviteFriendAdapter.filter.filter(s.trim())
                            } else {
                                requireView().findViewById<LinearLayout>(R.id.llMobileNumber).visibility = View.VISIBLE
                                requireView().findViewById<RelativeLayout>(R.id.rlMain).visibility = View.GONE
                                setClickableLink()
                            }
                        }
                    } else {
                        // Typed text filters even when no mobile number is saved, and the friends
                        // tab filters requests and friends with the same query.
                        if (selectionMode == "friend-list") {
                            mFriendRequestAdapter.filter.filter(s.trim())
                            mAdapter.filter.filter(s.trim())
                        } else inviteFriendAdapter.filter.filter(s.trim())
                    }
                }
            })

            // Same logic as etSearch1, but wrapped in try/catch so that a failure while filtering
            // or looking up views is only printed.
            requireView().findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    try {
                        if (TextUtils.isEmpty(s!!.trim())) {
                            if (selectionMode == "friend-list") {
                                if (appSession!!.user!!.mobileNumber.isNotEmpty()) {
                                    mFriendRequestAdapter.filter.filter(s.trim())
                                    mAdapter.filter.filter(s.trim())
                                } else {
                                    requireView().findViewById<LinearLayout>(R.id.llMobileNumber).visibility = View.VISIBLE
                                    requireView().findViewById<RelativeLayout>(R.id.rlMain).visibility = View.GONE
                                    setClickableLink()
                                }
                            } else {
                                if (appSession!!.user!!.mobileNumber.isNotEmpty()) {
                                    inviteFriendAdapter.filter.filter(s.trim())
                                } else {
                                    requireView().findViewById<LinearLayout>(R.id.llMobileNumber).visibility = View.VISIBLE
                                    requireView().findViewById<RelativeLayout>(R.id.rlMain).visibility = View.GONE
                                    setClickableLink()
                                }
                            }
                        } else {
                            if (selectionMode == "friend-list") {
                                mFriendRequestAdapter.filter.filter(s.trim())
                                mAdapter.filter.filter(s.trim())
                            } else inviteFriendAdapter.filter.filter(s.trim())
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            })

            // Pressing search or done on the keyboard only stores the trimmed query in searchText
            // and consumes the action; the filtering already happened while typing.
            requireView().findViewById<EditText>(R.id.etSearch).setOnEditorActionListener { _, actionId, _ ->
                var handled = false
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    searchText = requireView().findViewById<EditText>(R.id.etSearch).text.toString().trim()
                    handled = true
                }
                handled
            }



            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeColors(
                *intArrayOf(ContextCompat.getColor(requireContext(), R.color.gradient_light))
            )
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                    override fun onRefresh() {

                        // A pull starts a full reload from the contact scan. isSwipeRefresh makes
                        // checkPreGetData skip its dialog, and getContactList clears the flag and
                        // the spinner again once it has permission.
                        isSwipeRefresh = true
                        getContactList()


                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onClick(v: View?) {

        // Dispatches by comparing v with views looked up from the root on each call; a view that
        // matches none of them does nothing.
        if (v == requireView().findViewById<ImageView>(R.id.ivBack)) {

            activity!!.onBackPressed()

        } else if (v == requireView().findViewById<RoundTextView>(R.id.rtvFriends)) {

            // Tapping the tab that is already active is ignored. Because selectionMode changes
            // before the search fields are cleared, the watchers' empty-query branch then runs for
            // the new tab.
            if (selectionMode == "friend-list") {
                return
            } else {
                selectionMode = "friend-list"
                requireView().findViewById<EditText>(R.id.etSearch).setText("")
                requireView().findViewById<RoundEditText>(R.id.etSearch1).setText("")
                searchText = ""

                // The active tab gets text_color on white, and the other tab gets white on
                // transparent.
                requireView().findViewById<RoundTextView>(R.id.rtvFriends).setTextColor(ContextCompat.getColor(activity!!, R.color.text_color))
                requireView().findViewById<RoundTextView>(R.id.rtvFriends).delegate.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.white))

                requireView().findViewById<RoundTextView>(R.id.rtvInvite).setTextColor(ContextCompat.getColor(activity!!, R.color.white))
                requireView().findViewById<RoundTextView>(R.id.rtvInvite).delegate.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.transparent))

                // With no saved mobile number, neither tab shows its lists; the number prompt
                // takes their place.
                if (appSession!!.user!!.mobileNumber.isNotEmpty()) setDataFriend()
                else {
                    requireView().findViewById<LinearLayout>(R.id.llMobileNumber).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rlMain).visibility = View.GONE
                    setClickableLink()
                }
            }
        } else if (v == requireView().findViewById<RoundTextView>(R.id.rtvInvite)) {
            if (selectionMode == "invite-friend-list") return
            else {
                selectionMode = "invite-friend-list"
                requireView().findViewById<EditText>(R.id.etSearch).setText("")
                requireView().findViewById<RoundEditText>(R.id.etSearch1).setText("")
                searchText = ""
                requireView().findViewById<RoundTextView>(R.id.rtvInvite).setTextColor(ContextCompat.getColor(activity!!, R.color.text_color))
                requireView().findViewById<RoundTextView>(R.id.rtvInvite).delegate.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.white))

                requireView().findViewById<RoundTextView>(R.id.rtvFriends).setTextColor(ContextCompat.getColor(activity!!, R.color.white))
                requireView().findViewById<RoundTextView>(R.id.rtvFriends).delegate.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.transparent))

                if (appSession!!.user!!.mobileNumber.isNotEmpty()) setDataInvite()
                else {
                    requireView().findViewById<LinearLayout>(R.id.llMobileNumber).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rlMain).visibility = View.GONE
                    setClickableLink()
                }
            }
        } else if (v == requireView().findViewById<ImageView>(R.id.ivAddInvite)) {

            (activity as MainActivity).toggleNavigation()

        } else if (v == requireView().findViewById<TextView>(R.id.tvSeeAll)) {

            // invite friend see all implementation
            bundle = Bundle()
            // Opens InviteFriendSeeAll for requests with empty arguments and this fragment as
            // target. Unlike the invite adapter's See all rows, it sets no type.
            fragment = InviteFriendSeeAll()
            fragment!!.arguments = bundle
            fragment!!.setTargetFragment(this, 9090)
            addFragmentWithoutRemove(R.id.container, fragment!!, "FriendRequestSee")

        } else if (v == requireView().findViewById<FrameLayout>(R.id.cvButton1)) {

            // Collects each selected contact into a JSON array of first_name, last_name and
            // mobile_number, and joins their numbers with ';' for the SMS recipients.
            val array = JSONArray()
            var smsRecipients = ""
            for (item in inviteFriendList) {
                val userDTO = item as UserDTO
                if (userDTO.isSelected) {
                    try {
                        val jsonObject = JSONObject()
                        jsonObject.put("first_name", userDTO.firstName)
                        jsonObject.put("last_name", userDTO.lastName)
                        jsonObject.put("mobile_number", userDTO.mobileNumber)
                        array.put(jsonObject)
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }

                    smsRecipients = smsRecipients + userDTO.mobileNumber + ";"

                }
            }
            if (smsRecipients.isNotEmpty()) {
                // Drops the trailing separator. Example: selected numbers 111 and 222 build
                // "111;222;", which becomes "111;222" for the smsto: URI.
                smsRecipients = smsRecipients.substring(0, smsRecipients.length - 1)

                val jsonString = array.toString()

                // The selection is posted to the server as mobile-invitation before the SMS app
                // opens. The observer then shows the server message and reloads the invite list.
                sendDataToServer(jsonString)

                // ACTION_VIEW on an smsto: URI opens the SMS composer with these recipients, and
                // the sms_body extra pre-fills the share text.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("smsto:$smsRecipients"))
                val message = "\n" + resources.getString(R.string.share_content) + " http://app.example/"
                intent.putExtra("sms_body", message)
                startActivity(intent)
            } else Toast.makeText(context, "No contact selected", Toast.LENGTH_SHORT).show()

        } else if (v == requireView().findViewById<ImageView>(R.id.ivSearchUser) ||
            v == requireView().findViewById<ImageView>(R.id.ivSearchClose)
        ) {

            // Toggles the search card. A collapsed card (scaleX 0) animates open to 1, and any
            // other scale animates closed, over 200 ms.
            val animator: ValueAnimator = if (requireView().findViewById<CardView>(R.id.cvSearchView).scaleX == 0f) ValueAnimator.ofFloat(0F, 1F)
            else ValueAnimator.ofFloat(1F, 0F)
            animator.duration = 200
            animator.interpolator = LinearInterpolator()
            animator.addUpdateListener { animation ->
                if (requireView().findViewById<CardView>(R.id.cvSearchView) == null) return@addUpdateListener
                requireView().findViewById<CardView>(R.id.cvSearchView).scaleX = animation.animatedValue as Float
            }
            animator.start()
            // After 250 ms, just past the 200 ms animation, this flips etSearch's enabled state
            // and shows the card only when the field is enabled, so the card and the field change
            // together.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    requireView().findViewById<EditText>(R.id.etSearch).isEnabled = !requireView().findViewById<EditText>(R.id.etSearch).isEnabled
                    requireView().findViewById<CardView>(R.id.cvSearchView).visibility = if (requireView().findViewById<EditText>(R.id.etSearch).isEnabled) View.VISIBLE
                    else View.GONE
                }
            }, 250)
            // Close also clears the query; the watcher then refilters the active tab with empty
            // text.
            if (v == requireView().findViewById<ImageView>(R.id.ivSearchClose)) {
                requireView().findViewById<EditText>(R.id.etSearch).setText("")
                searchText = ""
            }

        }
    }

    private fun sendDataToServer(jsonString: String) {

        // Puts the session token and the selected contacts' JSON, under users_json, into the
        // shared update map.
        upValues.clear()
        upValues["token"] = appSession!!.user!!.token
        upValues["users_json"] = jsonString

        // Shows the progress dialog unless a pull-to-refresh is running; onPostUpdateData is
        // called for the response when it arrives.
        checkPreUpdateData("mobile-invitation")
        updateDataViewModel!!.updateData(upValues, appSession!!, utilities!!, "mobile-invitation")

    }

    /**
     * Handles both kinds of successful list response. An invite-friend-list result refills the
     * invite list and then requests friend-list, so the two loads are chained. Any other request
     * type is treated as the friends data and refills the friends and requests lists.
     */
    private fun setData(res: LiveDataResult) {

        try {

            if (res.requestType == "invite-friend-list") {
                inviteFriendList.clear()
                inviteFriendList.addAll(res.result.subList)
                // result.list and result.myFriendList are kept on the adapter, and its See all
                // rows later pass them on to InviteFriendSeeAll.
                inviteFriendAdapter.existUserList = res.result.list
                inviteFriendAdapter.myFriendList = res.result.myFriendList
                inviteFriendAdapter.notifyDataSetChanged()
                inviteFriendAdapter.filter.filter("")
                // The friend data is fetched only after the invite list is in place; initGetData
                // hands that result back here, where it lands in the else branch.
                getData("friend-list")
            } else {
                list.clear()
                friendRequestList.clear()
                friendRequestList.addAll(res.result.subList)
                list.addAll(res.result.list)
                mFriendRequestAdapter.notifyDataSetChanged()
                mAdapter.notifyDataSetChanged()
                mFriendRequestAdapter.filter.filter("")
                mAdapter.filter.filter("")
            }

            // Rendering waits until no contact scan is running, so responses that arrive mid-scan
            // only refill the lists.
            if (!isGetContactInProgress) {
                if (selectionMode == "friend-list") setDataFriend()
                else {
                    // When the invite list is empty, setDataInvite runs 100 ms later on the main
                    // thread instead of at once.
                    if (inviteFriendList.isEmpty()) Handler().postDelayed(object : Runnable {
                        override fun run() {
                            setDataInvite()
                        }
                    }, 100)
                    else setDataInvite()
                }
            }

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("SetTextI18n")
    fun setDataFriend() {

        // Renders the friends tab from the adapters' current lists. It returns without changes
        // when another tab is active, so callers need not check the mode.
        if (selectionMode != "friend-list") return

        // Resets to the friends layout first: main content and the friends section become visible,
        // and the invite section, the number prompt and any earlier error are hidden.
        requireView().findViewById<RelativeLayout>(R.id.rlMain).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llMobileNumber).visibility = View.GONE

        requireView().findViewById<RelativeLayout>(R.id.rlFriendsView).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llInviteView).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llFriendRequestMain).visibility = View.VISIBLE

        requireView().findViewById<LinearLayout>(R.id.llError).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvError).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.ivError).visibility = View.GONE

        // Friends and requests are handled separately; each section appears only when its adapter
        // list is non-empty.
        if (mAdapter.list.isNotEmpty()) {

            requireView().findViewById<LinearLayout>(R.id.llFriendRequestMain).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvFriendList).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvFriends).visibility = View.VISIBLE

        } else {

            requireView().findViewById<RecyclerView>(R.id.rvFriendList).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvFriends).visibility = View.GONE
        }

        if (mFriendRequestAdapter.list.isNotEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.llFriendRequestMain).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvList).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llFriendRequest).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvSeeAll).visibility = View.VISIBLE

            // See all appears only when there are more than two requests. Example: 2 requests hide
            // it and 3 show it.
            if (mFriendRequestAdapter.list.size > 2) requireView().findViewById<TextView>(R.id.tvSeeAll).visibility = View.VISIBLE
            else requireView().findViewById<TextView>(R.id.tvSeeAll).visibility = View.GONE
        } else {
            requireView().findViewById<RecyclerView>(R.id.rvList).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llFriendRequest).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvSeeAll).visibility = View.GONE
        }

        // Only when both lists are empty does the error area replace the section, showing the
        // name_not_found text.
        if (mAdapter.list.isEmpty() && mFriendRequestAdapter.list.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.llFriendRequestMain).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llError).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.ivError).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvError).text = resources.getString(R.string.name_not_found)
        }
    }

    @SuppressLint("SetTextI18n")
    fun setDataInvite() {

        // Renders the invite tab, hiding the friends view, the number prompt and any earlier
        // error. Unlike setDataFriend it does not check selectionMode, so its callers decide when
        // it runs.
        requireView().findViewById<RelativeLayout>(R.id.rlMain).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llMobileNumber).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.rlFriendsView).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llInviteView).visibility = View.VISIBLE

        requireView().findViewById<LinearLayout>(R.id.llError).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvError).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.ivError).visibility = View.GONE

        // An empty invite adapter list shows the name_not_found error in place of the list.
        if (inviteFriendAdapter.list.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.llFriendRequestMain).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llError).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.ivError).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvError).text = resources.getString(R.string.name_not_found)
        }
    }

    private fun setFriendAdapter() {

        try {

            // Builds the friend list only once. The isInitialized guard makes later calls, such as
            // from onActivityResult, return at once, so the adapter keeps the same backing list.
            if (::mAdapter.isInitialized) return

            requireView().findViewById<RecyclerView>(R.id.rvFriendList).layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            mAdapter = FriendAdapter(activity!!, list)
            requireView().findViewById<RecyclerView>(R.id.rvFriendList).adapter = mAdapter
            // Item animations are turned off here and on the other two lists as well.
            requireView().findViewById<RecyclerView>(R.id.rvFriendList).itemAnimator = null
            mAdapter.attachedFragment = this
            // The adapter reports taps as a type string plus the item position; the position
            // indexes mAdapter.list.
            mAdapter.setOnClickCallback(object : OnClickListenerApp.OnClickCallbackType {
                override fun onClicked(v: View?, type: String?, pos: Int) {

                    val userDTO: UserDTO = mAdapter.list[pos] as UserDTO
                    if (type == null) return
                    when (type) {
                        "new_message" -> {
                            // Builds the chat header from the friend's name, id and first image,
                            // then opens SingleChat with it as JSON and type "user".
                            val chatDTO = ChatDTO().apply {
                                // A friend without images opens the chat with no image.
                                this.fromImage = userDTO.imageList.firstOrNull()?.image.orEmpty()
                                this.fromName = Utilities.upperCaseFirst("${userDTO.firstName} ${userDTO.lastName}")
                                this.fromId = userDTO.userId
                            }
                            fragment = SingleChat()
                            bundle = Bundle()
                            bundle!!.putString("json_data", Gson().toJson(chatDTO))
                            bundle!!.putString("type", "user")
                            fragment!!.arguments = bundle
                            fragment!!.setTargetFragment(this@InviteFriend, 9090)
                            addFragmentWithoutRemove(R.id.container, fragment!!, "SingleChat")
                        }

                        "unfriend" -> {
                            // Unfriend sends the entry id as both _id and invitation_id. On
                            // success the observer shows the message and reloads the invite list,
                            // which in turn fetches friend-list again.
                            upValues.clear()
                            upValues["token"] = appSession!!.user!!.token
                            upValues["_id"] = userDTO.id
                            upValues["invitation_id"] = userDTO.id
                            checkPreUpdateData("unfriend")
                            updateDataViewModel!!.updateData(
                                upValues, appSession!!,
                                utilities!!, "unfriend"
                            )
                            removedItem = pos
                        }

                        "image" -> {
                            bundle = Bundle()
                            fragment = UserProfile()
                            // id is set to userId while the list item is serialized, so the profile
                            // screen receives the other user's id; the entry id is then put back
                            // for unfriending.
                            val entryId = userDTO.id
                            userDTO.id = userDTO.userId
                            bundle!!.putString("json_data", Gson().toJson(userDTO))
                            userDTO.id = entryId
                            bundle!!.putString("type", "other")
                            fragment!!.arguments = bundle
                            fragment!!.setTargetFragment(this@InviteFriend, 9090)
                            addFragmentWithoutRemove(R.id.container, fragment!!, "UserProfile")
                        }
                    }
                }
            })
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun setFriendRequestAdapter() {
        try {
            // Built only once, like the friend adapter; taps on requests are handled by
            // FriendRequestClickListener, which receives this fragment.
            if (::mFriendRequestAdapter.isInitialized) return

            requireView().findViewById<RecyclerView>(R.id.rvList).layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            mFriendRequestAdapter = FriendRequestAdapter(activity!!, friendRequestList)
            requireView().findViewById<RecyclerView>(R.id.rvList).adapter = mFriendRequestAdapter
            requireView().findViewById<RecyclerView>(R.id.rvList).itemAnimator = null
            mFriendRequestAdapter.setOnClickCallback(FriendRequestClickListener(this@InviteFriend))
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun setInviteFriendAdapter() {
        try {
            // Builds the invite list only once and registers two callbacks: onClickCallback for
            // See all rows and selection changes, and onClickCallbackType for the typed actions
            // handled by InviteFriendClickListener.
            if (::inviteFriendAdapter.isInitialized) return

            requireView().findViewById<RecyclerView>(R.id.rvInviteFriend).layoutManager = LinearLayoutManager(activity!!)
            inviteFriendAdapter = InviteFriendAdapter(activity!!, inviteFriendList)
            requireView().findViewById<RecyclerView>(R.id.rvInviteFriend).adapter = inviteFriendAdapter
            requireView().findViewById<RecyclerView>(R.id.rvInviteFriend).itemAnimator = null
            inviteFriendAdapter.onClickCallback = object : OnClickListenerApp.OnClickCallback {
                @SuppressLint("SetTextI18n")
                override fun onClicked(v: View, pos: Int) {
                    // A tap on a row's tvSeeAll comes from a header row. An id of "my_friend"
                    // opens the friend list, handed over through MainActivity.myFriendList; any
                    // other id opens the existing-user list passed as JSON with type
                    // invite-friend-list.
                    if (v.id == R.id.tvSeeAll) {
                        val dto = inviteFriendAdapter.list[pos] as UserDTO
                        if (dto.id == "my_friend") {

                            bundle = Bundle()

                            (activity as MainActivity).myFriendList = inviteFriendAdapter.myFriendList
                            bundle!!.putString("type", "my_friend")
                            fragment = InviteFriendSeeAll()
                            fragment!!.arguments = bundle
                            fragment!!.setTargetFragment(this@InviteFriend, 9090)
                            addFragmentWithoutRemove(R.id.container, fragment!!, "FriendRequestSee")
                        } else {

                            bundle = Bundle()
                            bundle!!.putString("json_data", Gson().toJson(inviteFriendAdapter.existUserList))
                            bundle!!.putString("type", "invite-friend-list")

                            fragment = InviteFriendSeeAll()
                            fragment!!.arguments = bundle
                            fragment!!.setTargetFragment(this@InviteFriend, 9090)
                            addFragmentWithoutRemove(R.id.container, fragment!!, "FriendRequestSee")
                        }
                    } else {

                        // Any other tap is treated as a selection change. The send button is shown
                        // if at least one invite row has isSelected set, and hidden when none
                        // does.
                        var isSelected = false
                        for (userDTO in inviteFriendList) {
                            val dto = userDTO as UserDTO
                            if (dto.isSelected) {
                                isSelected = true
                                break
                            }
                        }

                        if (isSelected) requireView().findViewById<FrameLayout>(R.id.cvButton1).visibility = View.VISIBLE
                        else requireView().findViewById<FrameLayout>(R.id.cvButton1).visibility = View.GONE
                    }
                }
            }

            inviteFriendAdapter.onClickCallbackType = InviteFriendClickListener(this@InviteFriend)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Fetches the list named by the first argument, which must be given and also serves as the
     * request type; any extra arguments are ignored.
     */
    override fun getData(vararg data: String) {
        values.clear()
        values["token"] = appSession!!.user!!.token
        values["limit"] = limit.toString()
        values["offset"] = offset.toString()
        checkPreGetData(data[0])
        // The result comes back through the initGetData observer, which matches it by requestType.
        getDataViewModel!!.fetchData(values, appSession!!, utilities!!, data[0])
    }

    /**
     * Sends a new status for an invitation, using the entry id as invitation_id. On success the
     * observer shows the server message and reloads the invite list.
     */
    fun updateStatus(dto: UserDTO, status: String) {
        upValues.clear()
        upValues.put("token", appSession!!.user!!.token)
        upValues.put("status", status)
        upValues.put("invitation_id", dto.id)
        checkPreUpdateData("update-invitation-status")
        updateDataViewModel!!.updateData(upValues, appSession!!, utilities!!, "update-invitation-status")
    }

    private fun showCustomError(res: LiveDataResult) {

        try {

            // When the invite list fails, the server message is shown and friend-list is still
            // fetched, so the friends tab can load on its own.
            if (res.requestType == "invite-friend-list") {
                requireView().findViewById<LinearLayout>(R.id.llError).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.ivError).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvError).text = res.result.message

                getData("friend-list")


            } else {

                // Other failures change the screen only while the friends tab is active: the
                // friend list is hidden, the message is shown and both backing lists are emptied.
                if (selectionMode == "friend-list") {
                    requireView().findViewById<RecyclerView>(R.id.rvFriendList).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llError).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.ivError).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvError).text = res.result.message
                    list.clear()
                    friendRequestList.clear()
                }
            }

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Routes every GetData response. onPosGetData first ends the loading state unless a contact
     * scan is still running; then success goes to setData and each error type goes to its own
     * handler.
     */
    override fun initGetData() {
        // GetData response block listener
        getDataViewModel!!.successData.observe(
            this,
            androidx.lifecycle.Observer { res: LiveDataResult ->
                if (!isGetContactInProgress) onPosGetData(res.requestType)
                if (res.isSuccess) setData(res)
                else {
                    // -1, 400 and network errors show the message inline through showCustomError,
                    // server errors go to showError, and missing user info opens a dialog.
                    when (res.errorType) {
                        -1 -> showCustomError(res)

                        400 -> showCustomError(res)

                        BaseInterface.SERVER_ERROR -> showError(
                            getString(R.string.whoops),
                            resources.getString(R.string.server_error),
                            R.drawable.something_went_wrong, getString(R.string.try_again)
                        )

                        BaseInterface.NETWORK_ERROR -> showCustomError(res)

                        BaseInterface.USER_INFO_MISSING -> dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.user_info_missing)
                        )

                        BaseInterface.BASE_URL_MISSING -> {
                            // A missing base URL starts BaseUrlTask to fetch it and tells the user
                            // with a server-error dialog.
                            BaseUrlTask(activity!!).getData()
                            dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.server_error)
                            )
                        }
                    }
                }
            })
    }

    override fun initUpdateData() {

        // Routes every UpdateData response. Null results are skipped and onPostUpdateData runs
        // first; each successful request type then has its own branch, and any failure shows a
        // dialog chosen by error type.
        updateDataViewModel!!.successData.observe(this, androidx.lifecycle.Observer { res: LiveDataResult? ->
            if (res == null) return@Observer
            onPostUpdateData(res.requestType)
            if (res.isSuccess) {

                // Status changes, unfriending, sent invitations and mobile invitations all end the
                // same way: show the server message, then rebuild the invite list, whose response
                // also triggers friend-list.
                if (res.requestType == "update-invitation-status") {
                    (activity as MainActivity).showSnackBar(res.result.message)
                    getInviteFriend()
                }

                if (res.requestType == "unfriend") {
                    (activity as MainActivity).showSnackBar(res.result.message)
                    getInviteFriend()
                }

                // The invite list arrives through this observer because getInviteFriend sends it
                // as an update.
                if (res.requestType == "invite-friend-list") {
                    setData(res)
                }

                if (res.requestType == "send-invitation") {
                    (activity as MainActivity).showSnackBar(res.result.message)
                    getInviteFriend()
                }


                if (res.requestType == "mobile-invitation") {
                    (activity as MainActivity).showSnackBar(res.result.message)
                    getInviteFriend()
                }

                if (res.requestType == "update-mobile-number") {
                    // The verified number is saved into the session user before getContactList
                    // runs, so its no-permission fallback and the search checks see the number.
                    bottomSheetDialog!!.dismiss()
                    val userDTO = appSession!!.user!!
                    userDTO.mobileNumber = mobileNumber
                    appSession!!.user = userDTO
                    // Restarts the contact scan now that a number is saved.
                    getContactList()
                    // A running contact scan sends the invite list itself once contactList is
                    // filled.
                    if (!isGetContactInProgress) getInviteFriend()
                    (activity as MainActivity).showSnackBar(res.result.message)
                }

            } else {

                // Every failure, whatever its request type, shows a dialog; -1 and 400 use the
                // server's own message.
                when (res.errorType) {

                    -1 -> dialogOK(
                        activity!!,
                        resources.getString(R.string.whoops), res.result.message
                    )

                    400 -> dialogOK(
                        activity!!,
                        resources.getString(R.string.whoops), res.result.message
                    )

                    BaseInterface.SERVER_ERROR -> dialogOK(
                        activity!!,
                        resources.getString(R.string.whoops),
                        resources.getString(R.string.server_error)
                    )

                    BaseInterface.NETWORK_ERROR -> dialogOK(
                        activity!!,
                        resources.getString(R.string.whoops),
                        resources.getString(R.string.network_error)
                    )

                    BaseInterface.USER_INFO_MISSING -> dialogOK(
                        activity!!,
                        resources.getString(R.string.whoops),
                        resources.getString(R.string.user_info_missing)
                    )

                    BaseInterface.BASE_URL_MISSING -> {
                        BaseUrlTask(activity!!).getData()
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.server_error)
                        )
                    }
                }


                // A failed number update returns the sheet to number entry: the number field shows
                // again, and the OTP field and the number label are hidden.
                if (res.requestType == "update-mobile-number") {
                    setMobileNumberType = 0
                    etReportUser!!.visibility = View.VISIBLE
                    etOTP!!.visibility = View.GONE
                    tvMobileNumber!!.visibility = View.GONE

                }

            }
        })
    }

    // Before UpdateData ApiClient call
    @SuppressLint("SetTextI18n")
    override fun checkPreUpdateData(requestType: String) {

        // The modal progress dialog is skipped while the pull-to-refresh spinner is showing.
        if (!requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) dialogProgress(activity!!).show()
    }

    // After UpdateData ApiClient call
    override fun onPostUpdateData(requestType: String) {

        // Runs for every update response, before its success or failure handling.
        if (dialogProgress != null) dialogProgress(activity!!).dismiss()
    }

    // Before GetData ApiClient call
    override fun checkPreGetData(requestType: String) {

        // No dialog is shown during a pull-to-refresh. Otherwise any dialog held in dialogProgress
        // that is showing is dismissed and replaced by a new DialogProgress.
        if (isSwipeRefresh) return
        if (dialogProgress != null) if (dialogProgress!!.isShowing) dialogProgress!!.dismiss()
        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()
    }

    // After GetData ApiClient call
    override fun onPosGetData(requestType: String) {

        // Ends a pull-to-refresh and the get-data dialog in one place; initGetData calls it only
        // when no contact scan is running.
        isSwipeRefresh = false
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        if (dialogProgress != null) if (dialogProgress!!.isShowing) dialogProgress!!.dismiss()
    }

    /**
     * Runs when a result is delivered here. It restores the header state and reruns the adapter
     * setup, which returns early for adapters that already exist.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        initHeader()

        setFriendAdapter()
        setFriendRequestAdapter()
    }

    /**
     * Entry point of the main load path: contacts, then invite list, then friend list.
     */
    private fun getContactList() {

        try {
            val permission = arrayOf(android.Manifest.permission.READ_CONTACTS)

            // This asks for READ_CONTACTS with request code CONTACT_PERMISSION. When permission is
            // granted later, onRequestPermissionsResult re-enters this method.
            if (checkPermission(permission, arrayOf(BaseInterface.CONTACT_PERMISSION))) {

                // With permission granted, any pull-to-refresh state is ended first, so
                // checkPreUpdateData shows the modal dialog for the scan.
                isSwipeRefresh = false
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false

                checkPreUpdateData("invite-friend-list")
                // Set before the scan is subscribed, so GetData responses that arrive meanwhile
                // leave the dialog open.
                isGetContactInProgress = true

                // The queries run on the IO scheduler; the single emission is observed on the main
                // thread, where getInviteFriend posts the contacts.
                Observable.create<ArrayList<ContactsDTO>> {

                    // activity!! is read inside the background task, so the fragment must still be
                    // attached when the task starts running.
                    val cr = activity!!.contentResolver
                    val c = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)

                    // contactList is reused across scans, so it is cleared before each one.
                    contactList.clear()

                    if (c != null && c.count > 0) {
                        while (c.moveToNext()) {
                            val id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID))
                            val name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))

                            var contactNumber = ""
                            val hasPhone = c.getInt(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))
                            // Contacts with no phone number are skipped entirely.
                            if (hasPhone > 0) {

                                // Query and loop for every phone number of the contact
                                val phoneNumbers = cr.query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    arrayOf(id), null
                                )

                                if (phoneNumbers != null && phoneNumbers.count > 0) {
                                    while (phoneNumbers.moveToNext()) {
                                        val phoneNumber = phoneNumbers.getString(
                                            phoneNumbers
                                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                                        )

                                        // Only the first number returned for each contact is kept.
                                        // Example: for a contact with a mobile and a work number,
                                        // whichever the cursor returns first is sent.
                                        if (contactNumber.isEmpty()) contactNumber = phoneNumber
                                    }
                                }
                                // A contact is added only when a non-empty number was found.
                                if (!TextUtils.isEmpty(contactNumber)) {
                                    val contactsDTO = ContactsDTO()
                                    contactsDTO.first_name = name
                                    contactsDTO.mobile_number = contactNumber
                                    contactList.add(contactsDTO)
                                }
                                // Each contact's phone cursor is closed after use, and the main
                                // cursor after the loop.
                                phoneNumbers?.close()
                            }
                        }
                    }
                    c?.close()
                    // The in-progress flag is cleared on the IO thread before the list is emitted,
                    // so setData can render the tab when the invite response arrives.
                    isGetContactInProgress = false

                    // The whole list is delivered in a single onNext.
                    it.onNext(contactList)
                }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                    onError = {
                        it.printStackTrace()
                    }, onNext = {
                        getInviteFriend()
                    })

            } else {
                // Without permission, including while the request is still pending, the friends
                // list is fetched directly if a mobile number is saved; otherwise the number
                // prompt is shown.
                if (appSession!!.user!!.mobileNumber.isNotEmpty())
                    getData("friend-list")
                else {
                    requireView().findViewById<LinearLayout>(R.id.llMobileNumber).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rlMain).visibility = View.GONE
                    setClickableLink()
                }
            }

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts the scanned contacts, serialized with Gson, under mobile_numbers as an
     * invite-friend-list update; the response reaches setData through initUpdateData.
     */
    private fun getInviteFriend() {
        upValues.clear()
        upValues["token"] = appSession!!.user!!.token

        var contactsJson = Gson().toJson(contactList)
        upValues["mobile_numbers"] = contactsJson
        // A progress dialog is requested only when the dialogProgress field holds no dialog that
        // is already showing.
        if (dialogProgress != null) {
            if (!dialogProgress!!.isShowing) {
                checkPreUpdateData("invite-friend-list")
            }
        } else {
            checkPreUpdateData("invite-friend-list")
        }
        updateDataViewModel!!.updateData(upValues, appSession!!, utilities!!, "invite-friend-list")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This re-runs the scan only for request CONTACT_PERMISSION when the first result is not
        // PackageManager.PERMISSION_DENIED.
        if (requestCode == BaseInterface.CONTACT_PERMISSION && grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_DENIED) getContactList()
    }

    private fun setClickableLink() {
        try {
            // Shows the phone-number prompt and turns its marked phrase into a bold link that
            // opens the number sheet.
            requireView().findViewById<TextView>(R.id.tvEnterContact).text = "\u201cWe need to find your friends! Please <<input your phone number.>>"

            // Setting LinkMovementMethod first makes the TextView keep its text as a Spannable,
            // which the cast below relies on and which lets the span receive taps.
            requireView().findViewById<TextView>(R.id.tvEnterContact).movementMethod = LinkMovementMethod.getInstance()

            // The search runs on a lower-cased copy of the text, so the marker is found whatever
            // its case.
            val text: CharSequence = requireView().findViewById<TextView>(R.id.tvEnterContact).text.toString().toLowerCase(Locale.getDefault())
            val startIndexOfLink = text.indexOf("<<input your phone number.>>".toLowerCase(Locale.getDefault()), 0, false)
            // 28 is the length of the marker string. With the text above, the marker starts at
            // index 38, so the span covers 38 up to 66, the end of the text.
            val endIndexOfLink = startIndexOfLink + 28

            val spannableString = requireView().findViewById<TextView>(R.id.tvEnterContact).text as Spannable
            // Tapping the marked phrase opens the mobile-number bottom sheet; the same range is
            // also made bold.
            spannableString.setSpan(object : ClickableSpanApp(ContextCompat.getColor(activity!!, R.color.gradient_dark), true) {
                override fun onClick(widget: View) {
                    showBottomSheetDialog()
                }
            }, startIndexOfLink, endIndexOfLink, 0)
            spannableString.setSpan(StyleSpan(Typeface.BOLD), startIndexOfLink, endIndexOfLink, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showBottomSheetDialog() {
        // Builds a new sheet on each call and keeps its number field, OTP field and number label
        // in fields, so the update observer can switch the sheet back to number entry.
        bottomSheetDialog = BottomSheetDialog(activity!!, R.style.SheetDialog)
        val sheetView = activity!!.layoutInflater.inflate(R.layout.bottom_sheet_mobile_check, null)
        val tvReport = sheetView.findViewById<TextView>(R.id.tvReport)
        val tvCancel = sheetView.findViewById<TextView>(R.id.tvCancel)
        etReportUser = sheetView.findViewById(R.id.etReportUser)
        etOTP = sheetView.findViewById(R.id.etotp)
        tvMobileNumber = sheetView.findViewById(R.id.tvMobileNumber)

        // The confirm button is handled by BottomSheetClickListener, which receives this fragment.
        tvReport.setOnClickListener(BottomSheetClickListener(this))

        // Cancel resets the step to 0 and closes the sheet.
        tvCancel.setOnClickListener(View.OnClickListener {
            setMobileNumberType = 0
            bottomSheetDialog!!.dismiss()
        })

        // Tapping the shown number returns to number entry and clears any OTP typed so far.
        tvMobileNumber!!.setOnClickListener(View.OnClickListener {

            setMobileNumberType = 0
            etReportUser!!.visibility = View.VISIBLE
            etOTP!!.visibility = View.GONE
            tvMobileNumber!!.visibility = View.GONE
            etOTP!!.setText("")

        })


        bottomSheetDialog!!.setContentView(sheetView)
        bottomSheetDialog!!.show()
    }



    fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        // Signs in to Firebase with the phone credential. Only a successful sign-in sends
        // mobileNumber to the server; a failure shows an Invalid OTP toast and leaves the sheet as
        // it is.
        mAuth.signInWithCredential(credential)
            .addOnCompleteListener(OnCompleteListener<AuthResult> { task ->
                if (task.isSuccessful) {
                    sendMobileNumberToServer(mobileNumber)
                } else {
                    Toast.makeText(activity!!, "Invalid OTP", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Posts the verified number as update-mobile-number. initUpdateData then saves it in the
     * session and restarts the contact scan, or resets the sheet on failure.
     */
    private fun sendMobileNumberToServer(phoneNumber: String) {
        upValues.clear()
        upValues["token"] = appSession!!.user!!.token
        upValues["mobile_number"] = phoneNumber

        checkPreUpdateData("update-mobile-number")
        updateDataViewModel!!.updateData(upValues, appSession!!, utilities!!, "update-mobile-number")
    }

    /**
     * Loading state is handled by the checkPre and onPost hooks above instead of this callback.
     */
    override fun showProgress() {

    }

    override fun showError(title: String, message: String, image: Int, action: String) {

    }

    override fun showMessage(title: String, message: String, image: Int) {

    }


}
