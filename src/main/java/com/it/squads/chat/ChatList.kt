/*
 * Shows the signed-in user's one-to-one chats and squad chats as two RecyclerView lists, each with
 * its own error panel, and switches between them with two tabs. onViewCreated registers the result
 * observer, builds both adapters and requests "my-squads-chat-list". When that result arrives,
 * setData fills userList and then requests "chat-squads-list", whose result fills squadList, so
 * one load is two requests made in sequence through the shared GetDataViewModel and values map.
 * After each result, a ChatViewModel trigger subscription moves chats with new messages to the top
 * or restarts the admin ripple. Tapping a row or the admin avatar opens SingleChat with this
 * fragment as target, and onActivityResult rebuilds the header and both adapters.
 */
package com.it.squads.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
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

import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.appbar.AppBarLayout
import com.google.gson.Gson
import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.chat.adapter.ChatAdapter
import com.it.squads.chat.database.ChatViewModel
import com.it.squads.chat.database.entity.MessageDB
import com.it.squads.chat.utils.Constants
import com.it.squads.data.getdata.GetDataView
import com.it.squads.data.getdata.GetDataViewModel
import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.dto.ChatDTO
import com.it.squads.dto.SquadDTO
import com.it.squads.roundview.RoundTextView
import com.it.squads.roundview.RoundedImageView
import com.it.squads.tasks.BaseUrlTask
import com.it.squads.ui.InviteFriend
import com.it.squads.ui.Search
import com.it.squads.util.AppSession
import com.it.squads.util.ClickableSpanApp
import com.it.squads.util.Utilities
import com.it.squads.view.RippleBackgroundSmall

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import com.it.squads.util.BaseInterface

/**
 * GetDataView supplies the load callbacks (getData, checkPreGetData, onPosGetData, initGetData),
 * and the AppBarLayout listener lets pull-to-refresh start only while the app bar is fully
 * expanded.
 */
class ChatList : BaseFragment(), View.OnClickListener, GetDataView, AppBarLayout.OnOffsetChangedListener {

    /**
     * Supplies the chat trigger and the last stored message to setData, and is handed to both
     * adapters.
     */
    private var chatViewModel: ChatViewModel? = null
    /**
     * Request parameters for GetDataViewModel.fetchData; getData clears and refills this map on
     * every call, so no key from the previous request carries over.
     */
    override var values: HashMap<String, String> = HashMap()
    override var getDataViewModel: GetDataViewModel? = null
    /**
     * Sent as the "limit" parameter; offset is never changed in this class, so each request asks
     * for the first 160 rows from offset 0.
     */
    var limit = 160
    private var offset: Int = 0
    /**
     * Chooses how loading is shown: false uses the progress dialog, true uses the swipe spinner.
     * It is set only by the refresh listener and is not reset here, so every load after the first
     * pull uses the spinner.
     */
    private var isSwipeRefresh: Boolean = false
    /**
     * Either "user" or "squads"; the tab handlers, setData and showCustomError compare against
     * these exact strings to decide which panel is visible.
     */
    private var selectionMode = "user"
    var mUserAdapter: ChatAdapter? = null
    var mSquadAdapter: ChatAdapter? = null
    /**
     * Rows of the user tab, passed to mUserAdapter when it is built; setData clears and refills it
     * in place and then notifies the adapter, and updateList reorders it.
     */
    private var userList = ArrayList<Any>()
    /**
     * Rows of the squad tab, kept the same way as userList but for mSquadAdapter.
     */
    private var squadList = ArrayList<Any>()
    /**
     * Subscription to the chat trigger; each new result replaces it, and onDestroyView disposes
     * it.
     */
    private var chatTrigger: Disposable? = null

    /**
     * Fetches the session and utilities singletons and both view models scoped to this fragment.
     * Any exception here is only printed, which leaves the later !! uses to fail.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            bundle = arguments
            appSession = AppSession.getInstance(activity!!)
            utilities = Utilities.getInstance(activity!!)
            getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
            chatViewModel = ViewModelProviders.of(this).get(ChatViewModel::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.chat_list, container, false)
    }

    /**
     * Order matters: the observer is registered before the first request so its result is
     * delivered, and initView builds both adapters before setData dereferences them with !!.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initGetData()
        initHeader()
        initView()
        requireView().findViewById<AppBarLayout>(R.id.ablAppbar).addOnOffsetChangedListener(this)
        getData("my-squads-chat-list")
    }

    /**
     * Skips the work when the fragment is detached. Otherwise it unlocks the drawer and hides
     * MainActivity's header; ivDrawerToggle in this layout opens the drawer instead.
     */
    private fun initHeader() {
        if (activity == null)
            return
        val activity = activity as MainActivity
        activity.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        activity.setHeaderVisibility(View.GONE)
    }

    /**
     * Wires the clicks, starts the admin ripple, builds both adapters and sets up pull-to-refresh.
     * An exception stops the rest of the setup, and it is only printed.
     */
    private fun initView() {
        try {
            requireView().findViewById<ImageView>(R.id.ivDrawerToggle).setOnClickListener(this)
            requireView().findViewById<RoundTextView>(R.id.rtvUsers).setOnClickListener(this)
            requireView().findViewById<RoundTextView>(R.id.rtvSquads).setOnClickListener(this)
            requireView().findViewById<RoundedImageView>(R.id.rivAdmin).setOnClickListener(this)
            dialogProgress = dialogProgress(activity!!)
            // The ripple marks the admin chat; opening that chat stops it, and an unread admin
            // message restarts it in setData.
            requireView().findViewById<RippleBackgroundSmall>(R.id.rbAnimation).startRippleAnimation()

            setUserAdapter()
            setSquadAdapter()
            this.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeColors(ContextCompat.getColor(context!!, R.color.gradient_light))
            // A refresh repeats the whole load: it requests the user list, and setData then chains
            // the squad request.
            this.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
                isSwipeRefresh = true
                getData("my-squads-chat-list")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Finds the clicked control by comparing the view with each looked-up view by identity.
     */
    override fun onClick(v: View?) {
        if (v == requireView().findViewById<ImageView>(R.id.ivDrawerToggle)) {
            (activity as MainActivity).toggleNavigation()
        } else if (v == requireView().findViewById<RoundTextView>(R.id.rtvSquads)) {
            // The switch runs 150 ms later. The check inside the runnable makes a tap on the tab
            // that is already active do nothing. The active tab gets a white background with
            // text_color text, and the other tab gets a transparent background with white text.
            Handler().postDelayed({
                if (selectionMode == "squads")
                    return@postDelayed
                requireView().findViewById<RoundTextView>(R.id.rtvSquads).setTextColor(activity!!.resources.getColor(R.color.text_color))
                requireView().findViewById<RoundTextView>(R.id.rtvSquads).delegate.setBackgroundColor(activity!!.resources.getColor(R.color.white))
                requireView().findViewById<RoundTextView>(R.id.rtvUsers).setTextColor(activity!!.resources.getColor(R.color.white))
                requireView().findViewById<RoundTextView>(R.id.rtvUsers).delegate.setBackgroundColor(activity!!.resources.getColor(R.color.transparent))
                selectionMode = "squads"
                requireView().findViewById<RelativeLayout>(R.id.rlSquadView).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.rlUserView).visibility = View.GONE
                // Chooses the list or its error panel from squadList's contents when the delay
                // ends, not when the tap happened.
                if (squadList.isEmpty()) {
                    requireView().findViewById<RecyclerView>(R.id.rvSquadList).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llErrorSquads).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<RecyclerView>(R.id.rvSquadList).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llErrorSquads).visibility = View.GONE

                }
            }, 150)
        } else if (v == requireView().findViewById<RoundTextView>(R.id.rtvUsers)) {
            Handler().postDelayed({
                if (selectionMode == "user")
                    return@postDelayed
                requireView().findViewById<RoundTextView>(R.id.rtvUsers).setTextColor(activity!!.resources.getColor(R.color.text_color))
                requireView().findViewById<RoundTextView>(R.id.rtvUsers).delegate.setBackgroundColor(activity!!.resources.getColor(R.color.white))
                requireView().findViewById<RoundTextView>(R.id.rtvSquads).setTextColor(activity!!.resources.getColor(R.color.white))
                requireView().findViewById<RoundTextView>(R.id.rtvSquads).delegate.setBackgroundColor(activity!!.resources.getColor(R.color.transparent))
                selectionMode = "user"
                requireView().findViewById<RelativeLayout>(R.id.rlSquadView).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rlUserView).visibility = View.VISIBLE
                if (userList.isEmpty()) {
                    requireView().findViewById<RecyclerView>(R.id.rvUserList).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llErrorUser).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<RecyclerView>(R.id.rvUserList).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llErrorUser).visibility = View.GONE
                }
            }, 150)
        } else if (v == requireView().findViewById<RoundedImageView>(R.id.rivAdmin)) {
            // Builds the admin chat from the session's urls; only fromId, fromName and fromImage
            // are set, and type is left at its default.
            val chatDTO = ChatDTO()
            chatDTO.fromId = appSession!!.urls!!.adminChatId
            chatDTO.fromName = Utilities.upperCaseFirst(appSession!!.urls!!.adminChatName)
            chatDTO.fromImage = appSession!!.urls!!.adminChatImage
            requireView().findViewById<RippleBackgroundSmall>(R.id.rbAnimation).stopRippleAnimation()
            // Puts a no-op callback on the user adapter while the admin chat is open;
            // setUserAdapter puts the row callback back when onActivityResult rebuilds the
            // adapters.
            mUserAdapter!!.setOnClickCallback({ _, _ ->
            }, true)
            fragment = SingleChat()
            bundle = Bundle()
            // "user_type" is set only on this admin path; row taps never put it.
            bundle!!.putBoolean("user_type", true)
            bundle!!.putString("json_data", Gson().toJson(chatDTO))
            bundle!!.putString("type", "user")
            fragment!!.setArguments(bundle)
            // Request code 9090 ties SingleChat back to this fragment; when it calls back,
            // onActivityResult restores the header and adapters.
            fragment!!.setTargetFragment(this@ChatList, 9090)
            // Adds SingleChat on top without removing this fragment, so this view and its lists
            // stay in place underneath.
            addFragmentWithoutRemove(R.id.container, fragment!!, "SingleChat")
        }
    }

    /**
     * Routes by requestType: "my-squads-chat-list" fills the user tab, and any other type fills
     * the squad tab. Afterwards the visible panel is set again from selectionMode, so a response
     * for the hidden tab does not change what is on screen.
     */
    private fun setData(res: LiveDataResult) {
        try {
            if (res.requestType == "my-squads-chat-list") {
                // An empty result clears the list, shows the server's message and hides the other
                // tab's error view.
                if (res.result.list.isEmpty()) {
                    userList.clear()
                    mUserAdapter!!.notifyDataSetChanged()
                    requireView().findViewById<RecyclerView>(R.id.rvUserList).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llErrorUser).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvErrorUser).text = res.result.message
                    requireView().findViewById<LinearLayout>(R.id.llErrorSquads).visibility = View.GONE
                } else {

                    userList.clear()
                    userList.addAll(convertListToChatList(res.result.list))
                    mUserAdapter!!.notifyDataSetChanged()
                    requireView().findViewById<RecyclerView>(R.id.rvUserList).visibility = View.VISIBLE
                }
                // Chains the squad request only after the user result is handled, so the two lists
                // always load in this order.
                getData("chat-squads-list")
            } else {
                if (res.result.list.isEmpty()) {
                    squadList.clear()
                    mSquadAdapter!!.notifyDataSetChanged()
                    requireView().findViewById<RecyclerView>(R.id.rvSquadList).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llErrorSquads).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvErrorSquads).text = res.result.message
                    requireView().findViewById<LinearLayout>(R.id.llErrorUser).visibility = View.GONE
                } else {
                    squadList.clear()
                    squadList.addAll(convertListToChatList(res.result.list))
                    mSquadAdapter!!.notifyDataSetChanged()
                    requireView().findViewById<RecyclerView>(R.id.rvSquadList).visibility = View.VISIBLE
                }
            }
            // Keeps the list or error panel consistent with the list contents after either branch
            // above, because each branch only touched the views of its own tab.
            if (selectionMode == "squads") {
                if (squadList.isEmpty()) {
                    requireView().findViewById<RecyclerView>(R.id.rvSquadList).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llErrorSquads).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<RecyclerView>(R.id.rvSquadList).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llErrorSquads).visibility = View.GONE
                }
                requireView().findViewById<RelativeLayout>(R.id.rlSquadView).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.rlUserView).visibility = View.GONE
            } else {
                if (userList.isEmpty()) {
                    requireView().findViewById<RecyclerView>(R.id.rvUserList).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llErrorUser).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<RecyclerView>(R.id.rvUserList).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llErrorUser).visibility = View.GONE
                }
                requireView().findViewById<RelativeLayout>(R.id.rlSquadView).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rlUserView).visibility = View.VISIBLE
            }
            // Each chat trigger re-reads the last stored message and moves its chat to the top; the
            // previous load's subscription is dropped first.
            chatTrigger?.dispose()
            // The trigger is keyed by the user's id. Each emission starts a separate, unstored
            // lastAddedMessage subscription, and a null message is ignored.
            chatTrigger = chatViewModel!!.getChatTrigger(appSession!!.user!!.id)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onNext = {
                        chatViewModel!!.lastAddedMessage
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeBy(onSuccess = { message: MessageDB? ->
                                    if (message != null) {
                                        // Admin messages are not in either list, so they only
                                        // restart the ripple, and only while they are unread.
                                        if (message.fromId == appSession!!.urls!!.adminChatId) {
                                            if (message.status == Constants.STATUS_UNREAD) {
                                                requireView().findViewById<RippleBackgroundSmall>(R.id.rbAnimation).startRippleAnimation()
                                            }
                                        } else {
                                            // A message with a groupId moves a squad chat; one
                                            // without a groupId moves the sender's user chat.
                                            updateList(message.fromId, message.groupId)
                                        }
                                    }
                                })
                    })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Maps two server shapes to ChatDTO rows. A SquadDTO becomes a row that carries the squad
     * itself; any other item is cast to ChatDTO and its user fields are copied into a new row. An
     * item of another type throws on the cast, and the catch then returns only the rows built so
     * far.
     */
    private fun convertListToChatList(list: java.util.ArrayList<Any>): java.util.ArrayList<ChatDTO> {
        val chatList = java.util.ArrayList<ChatDTO>()
        try {
            list.forEach {
                if (it is SquadDTO) {
                    val chatDTO = ChatDTO()
                    var fromName = ""
                    // Joins member first names with ", ", for example members X, Y and Z give "X,
                    // Y, Z". This name is used only when the squad has no category.
                    it.userList.forEach { member ->
                        fromName = if (fromName.isEmpty())
                            member.firstName
                        else
                            "$fromName, ${member.firstName}"
                    }
                    chatDTO.fromId = it.id
                    // The squad's type is kept because the user adapter's tap handler sends
                    // "squads" when it equals "my_squad", ignoring case.
                    chatDTO.type = it.type
                    if (it.category.isNotEmpty()) {
                        // The first category supplies the squad's name and image; a squad without
                        // a category falls back to the member names and gets no image.
                        chatDTO.fromName = it.category[0].categoryName
                        chatDTO.fromImage = it.category[0].image
                    } else {
                        chatDTO.fromName = fromName
                    }
                    chatDTO.squadDTO = it
                    chatList.add(chatDTO)
                } else {
                    val chatDTO = it as ChatDTO
                    val userChat = ChatDTO()
                    userChat.fromId = chatDTO.user.id
                    userChat.fromName = chatDTO.user.firstName
                    // Takes the first image of the user; a user with an empty imageList gets none.
                    userChat.fromImage = chatDTO.user.imageList.firstOrNull()?.image ?: ""
                    // Marks the row as a user chat, which the user adapter's tap handler passes on
                    // as type "user".
                    userChat.type = "user"
                    chatList.add(userChat)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return chatList
    }

    /**
     * Moves the chat whose fromId matches the sender to the top of its list. A non-empty groupId
     * selects the squad list and matches on groupId; otherwise the user list is searched by fromId.
     * For example, if the match sits at index 3, the item is moved to index 0 and 3 is emitted, so
     * the adapter animates a removal at 3 and an insert at 0.
     */
    private fun updateList(fromId: String, groupId: String, isTyping: Boolean = false, lastMessage: String = "") {
        try {
            var isFound = false
            val listAdapter = if (groupId.isEmpty())
                mUserAdapter
            else
                mSquadAdapter
            val list: ArrayList<Any> = if (groupId.isEmpty())
                this.userList
            else
                this.squadList
            val senderId = if (groupId.isEmpty())
                fromId
            else
                groupId

            // The scan runs on the main thread, which the adapter reads the list on, and the notify
            // calls are posted after it.
            Observable.create(ObservableOnSubscribe<Int> { emitter ->
                if (listAdapter == null || list.size == 0)
                    // An empty list or a missing adapter ends without emitting anything, so no
                    // notify call is made.
                    return@ObservableOnSubscribe

                // The loop stops at the first match. A match already at index 0 is not moved but
                // still emits 0, so the adapter is told to remove and then insert at position 0.
                for (a in 0 until list.size) {
                    val chatDTO = list[a] as ChatDTO
                    if (chatDTO.fromId == senderId) {
                        if (a != 0) {
                            list.removeAt(a)
                            list.add(0, chatDTO)
                        }
                        isFound = true
                    }
                    if (isFound) {
                        emitter.onNext(a)
                        return@ObservableOnSubscribe
                    }
                }
            }).observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onNext = {
                        listAdapter!!.notifyItemRemoved(it)
                        listAdapter.notifyItemInserted(0)
                    })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Needs at least one argument: data[0] is the request type, and any further arguments are
     * ignored. Each request sends the session token with the fixed limit and offset.
     */
    override fun getData(vararg data: String) {
        values.clear()
        values["token"] = appSession!!.user!!.token
        values["limit"] = limit.toString()
        values["offset"] = offset.toString()
        // Shows the progress before the fetch; onPosGetData hides it again when the observer
        // receives the result.
        checkPreGetData(data[0])
        getDataViewModel!!.fetchData(values, appSession!!, utilities!!, data[0])
    }

    /**
     * Called from initView and again from onActivityResult; each call builds a new adapter over
     * userList and sets the row tap callback again.
     */
    private fun setUserAdapter() {
        try {
            requireView().findViewById<RecyclerView>(R.id.rvUserList).layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            mUserAdapter = ChatAdapter(activity!!, userList, chatViewModel!!)
            requireView().findViewById<RecyclerView>(R.id.rvUserList).adapter = mUserAdapter
            // With no item animator, the notify calls from updateList redraw the rows without
            // animating them.
            requireView().findViewById<RecyclerView>(R.id.rvUserList).itemAnimator = null
            mUserAdapter!!.setOnClickCallback({ _, pos ->
                val chatDTO = mUserAdapter!!.list[pos]
                chatDTO as ChatDTO

                // Replaces this callback with a no-op once a chat opens, so further taps do
                // nothing until onActivityResult rebuilds the adapter.
                mUserAdapter!!.setOnClickCallback({ _, _ ->
                }, true)
                fragment = SingleChat()
                bundle = Bundle()
                bundle!!.putString("json_data", Gson().toJson(chatDTO))
                // Only a row whose type equals "my_squad", ignoring case, opens as "squads"; any
                // other row opens as "user".
                if (chatDTO.type.equals("my_squad", true))
                    bundle!!.putString("type", "squads")
                else
                    bundle!!.putString("type", "user")

                fragment!!.setArguments(bundle)
                fragment!!.setTargetFragment(this, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "SingleChat")
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same setup as setUserAdapter but for squadList, and every tapped row opens SingleChat with
     * type "squads".
     */
    private fun setSquadAdapter() {
        try {
            requireView().findViewById<RecyclerView>(R.id.rvSquadList).layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            mSquadAdapter = ChatAdapter(activity!!, squadList, chatViewModel!!)
            requireView().findViewById<RecyclerView>(R.id.rvSquadList).adapter = mSquadAdapter
            requireView().findViewById<RecyclerView>(R.id.rvSquadList).itemAnimator = null
            mSquadAdapter!!.setOnClickCallback({ _, pos ->
                val chatDTO = mSquadAdapter!!.list[pos]
                chatDTO as ChatDTO

                mSquadAdapter!!.setOnClickCallback({ _, _ ->
                }, true)
                fragment = SingleChat()
                bundle = Bundle()
                bundle!!.putString("json_data", Gson().toJson(chatDTO))
                bundle!!.putString("type", "squads")

                fragment!!.setArguments(bundle)
                fragment!!.setTargetFragment(this, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "SingleChat")
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The observer is bound to this fragment's lifecycle. onPosGetData runs first for every
     * result, so the spinner or dialog is cleared on success and on failure alike. Error types not
     * listed here only clear the progress.
     */
    override fun initGetData() {
        getDataViewModel!!.successData.observe(this, Observer { res ->
            onPosGetData(res!!.requestType)
            if (res.isSuccess) {
                setData(res)
            } else {
                when (res.errorType) {
                    -1, 400, BaseInterface.SERVER_ERROR, BaseInterface.NETWORK_ERROR -> {
                        showCustomError(res)
                    }
                    BaseInterface.USER_INFO_MISSING -> {
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                    }
                    BaseInterface.BASE_URL_MISSING -> {
                        // A missing base URL starts BaseUrlTask to fetch it and then tells the
                        // user that the server failed.
                        BaseUrlTask(activity!!).getData()
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                    }
                }
            }
        })
    }

    /**
     * Shows fixed error texts instead of the server's message. A failed user request still chains
     * the squad request, so the squad tab loads even when the user list fails; a failed squad
     * request chains nothing.
     */
    private fun showCustomError(res: LiveDataResult) {
        try {
            if (res.requestType == "my-squads-chat-list") {
                requireView().findViewById<RecyclerView>(R.id.rvUserList).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.llErrorUser).visibility = View.VISIBLE
                // The link phrase passed to setInviteClickableLink must appear in this text, or no
                // span is applied.
                requireView().findViewById<TextView>(R.id.tvErrorUser).text = " There are no friend in your list. Please Invite your friends here"
                // Example: in " There are no friend in your list. Please Invite your friends here"
                // the 31-character phrase starts at index 35, so the span covers 35 to 66, the end
                // of the text.
                setInviteClickableLink("Please Invite your friends here")
                getData("chat-squads-list")
            } else {
                requireView().findViewById<RecyclerView>(R.id.rvSquadList).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.llErrorSquads).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvErrorSquads).text = "Your squad needs to match with another squad! Keep swiping!"
                // Matching ignores case, so "keep swiping!" finds "Keep swiping!" at index 46 and
                // the span covers 46 to 59.
                setClickableLink("keep swiping!")
            }
            // Resets panel visibility from selectionMode just as setData does, so an error for the
            // hidden tab stays hidden.
            if (selectionMode == "squads") {
                if (squadList.isEmpty()) {
                    requireView().findViewById<RecyclerView>(R.id.rvSquadList).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llErrorSquads).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<RecyclerView>(R.id.rvSquadList).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llErrorSquads).visibility = View.GONE
                }
                requireView().findViewById<RelativeLayout>(R.id.rlSquadView).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.rlUserView).visibility = View.GONE
            } else {
                if (userList.isEmpty()) {
                    requireView().findViewById<RecyclerView>(R.id.rvUserList).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llErrorUser).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<RecyclerView>(R.id.rvUserList).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llErrorUser).visibility = View.GONE
                }
                requireView().findViewById<RelativeLayout>(R.id.rlSquadView).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rlUserView).visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the progress dialog unless a pull-to-refresh is already showing the swipe spinner.
     */
    override fun checkPreGetData(requestType: String) {
        if (!isSwipeRefresh)
            dialogProgress(activity!!).show()
    }

    /**
     * Clears whichever progress indicator checkPreGetData showed, based on the same isSwipeRefresh
     * flag.
     */
    override fun onPosGetData(requestType: String) {
        if (isSwipeRefresh)
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        else
            dialogProgress(activity!!).dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The trigger callbacks call requireView, so the subscription ends together with the view.
        chatTrigger?.dispose()
    }

    /**
     * Tells the fragment that opened this one, if any, that it is closing, with RESULT_OK and an
     * empty Intent; a request code of 0 means no callback.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reached when SingleChat reports back. New adapters over the same lists put back the tap
     * callbacks that were replaced when the chat opened, and initHeader hides the main header
     * again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initHeader()
        setUserAdapter()
        setSquadAdapter()
    }

    /**
     * A verticalOffset of 0 means the app bar is fully expanded, so refresh is enabled only then
     * and a pull does not trigger it while the bar is collapsed.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        try {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = verticalOffset == 0
        } catch (e: ArithmeticException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun showMessage(title: String, message: String, image: Int) {

    }

    override fun showError(title: String, message: String, image: Int, action: String) {

    }

    /**
     * Turns the given phrase inside tvErrorSquads into a bold link that opens Search. The index
     * comes from a lowercase search, and the end is start plus the phrase length.
     * LinkMovementMethod is set first so that taps reach the span.
     */
    private fun setClickableLink(string: String) {
        try {
            requireView().findViewById<TextView>(R.id.tvErrorSquads).movementMethod = LinkMovementMethod.getInstance()
            val startIndexTv = requireView().findViewById<TextView>(R.id.tvErrorSquads).text.toString().toLowerCase().indexOf(string.toLowerCase())
            val endIndexTv = startIndexTv + string.length
            (requireView().findViewById<TextView>(R.id.tvErrorSquads).text as Spannable).setSpan(object : ClickableSpanApp(ContextCompat.getColor(activity!!, R.color.gradient_dark), true) {
                override fun onClick(widget: View) {
                    addFragmentWithoutRemove(R.id.container, Search(), "Search")
                }
            }, startIndexTv, endIndexTv, 0)
            (requireView().findViewById<TextView>(R.id.tvErrorSquads).text as Spannable).setSpan(StyleSpan(Typeface.BOLD), startIndexTv, endIndexTv, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same as setClickableLink, but on tvErrorUser, and the link opens InviteFriend. A phrase that
     * is not in the text gives an index of -1, and the exception from setSpan is caught.
     */
    private fun setInviteClickableLink(string: String) {
        try {
            requireView().findViewById<TextView>(R.id.tvErrorUser).movementMethod = LinkMovementMethod.getInstance()
            val startIndexTv = requireView().findViewById<TextView>(R.id.tvErrorUser).text.toString().toLowerCase().indexOf(string.toLowerCase())
            val endIndexTv = startIndexTv + string.length
            (requireView().findViewById<TextView>(R.id.tvErrorUser).text as Spannable).setSpan(object : ClickableSpanApp(ContextCompat.getColor(activity!!, R.color.gradient_dark), true) {
                override fun onClick(widget: View) {
                    addFragmentWithoutRemove(R.id.container, InviteFriend(), "InviteFriendList")
                }
            }, startIndexTv, endIndexTv, 0)
            (requireView().findViewById<TextView>(R.id.tvErrorUser).text as Spannable).setSpan(StyleSpan(Typeface.BOLD), startIndexTv, endIndexTv, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun showProgress() {

    }
}
