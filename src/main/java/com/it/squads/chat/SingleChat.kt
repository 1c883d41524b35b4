/*
 * Shows one chat conversation, either with a single user or with a squad, inside MainActivity's
 * container. onCreate reads the chat from the fragment arguments and subscribes to the companion's
 * MutableLiveData fields, which other code sets to deliver incoming messages, typing changes and
 * online changes. A chat-detail server request then fills the member names, loads stored messages
 * from ChatViewModel and fills the header. Outgoing text, images, GIFs and PDFs are saved through
 * ChatViewModel and appended on the right of mMessages; text is also emitted over the Socket.IO
 * socket. mMessages, the adapter and selectedList are shared by every add, select and delete path,
 * so list indices and adapter notifications must stay in step.
 */
package com.it.squads.chat

import android.app.Activity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.os.BuildCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions.bitmapTransform
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.chat.adapter.ChatAdapter
import com.it.squads.chat.adapter.ChatMessageAdapter
import com.it.squads.chat.database.ChatViewModel
import com.it.squads.chat.database.entity.MessageDB
import com.it.squads.chat.upload.UploadService
import com.it.squads.chat.utils.Constants
import com.it.squads.chat.utils.OnClickListenerAppChat
import com.it.squads.chat.utils.OnLongClickListenerApp
import com.it.squads.chat.utils.SocketHelper
import com.it.squads.data.getdata.GetDataView
import com.it.squads.data.getdata.GetDataViewModel
import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.dto.ChatDTO
import com.it.squads.dto.SquadDTO
import com.it.squads.dto.UserDTO
import com.it.squads.tasks.BaseUrlTask
import com.it.squads.ui.ImageFullViewPagerDialog
import com.it.squads.ui.UserProfile
import com.it.squads.util.AppController
import com.it.squads.util.AppSession
import com.it.squads.util.BaseInterface
import com.it.squads.util.DateUtilsApp
import com.it.squads.util.ImageCompression
import com.it.squads.util.OnBackPressedListener
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.Utilities

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.socket.client.Socket

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.UUID

import kotlinx.android.synthetic.main.single_chat_screen.*

import org.json.JSONException
import org.json.JSONObject

/**
 * As an OnBackPressedListener it is registered with MainActivity only while messages are selected,
 * so a back press then clears the selection instead of leaving. As a GetDataView, its
 * checkPreGetData and onPosGetData show and dismiss dialogProgress around the chat-detail request.
 */
class SingleChat : BaseFragment(),View.OnClickListener,OnBackPressedListener,GetDataView{

    /**
     * Companion fields hold one copy of this state for every SingleChat instance. A nested
     * SingleChat opened from the member sheet therefore writes the same chatFromId, image, name
     * and mMessages as the screen that opened it.
     */
    companion object {
        private var firstVisibleItem: Int = 0
        /**
         * While true, scrollToBottom does nothing and a tap on the Load Earlier row is ignored.
         * setView and the Load Earlier tap set it to true.
         */
        internal var isChatLoading = false
        /**
         * Set to true in onPause and onStop. Set to false in onResume, onDestroyView and
         * onDestroy.
         */
        var isChatMessageMinimise = false
        /**
         * Id of the other side of the chat. For chats whose type is not "user" it is also sent as
         * the group id. When it is empty, getUserInfo, sendTypingStatus and setDataFromLocal do
         * nothing. onDestroyView and onDestroy reset it to "".
         */
        var chatFromId: String =""
        /**
         * Holds "1" or "0". changeOnlineStatus writes it from the incoming dto.type, and
         * removeTypingStatus reads it to choose which status text to restore.
         */
        var status: String =""
        internal var image = ""
        internal var name = ""

        /**
         * Backing list handed to ChatMessageAdapter. Adapter positions are used directly as
         * indices into it. Each add appends and then calls notifyItemInserted(size - 1); addNote
         * inserts at 0. setView replaces the list with a new one.
         */
        internal var mMessages: MutableList<MessageDB> = ArrayList()
        /**
         * setView resets it to 1, and each accepted Load Earlier tap raises it by one.
         */
        internal var page = 1

        /**
         * Observed in connectLifeCycleObservers with this fragment as the lifecycle owner, so a
         * value set elsewhere reaches a SingleChat only while it is at least started. LiveData
         * also hands its current value to an observer when that observer starts.
         */
        var  isRemoveTypingStatus  = MutableLiveData<String>()
        var  isStartTypingStatus   = MutableLiveData<String>()
        var  addMessageToLeft      = MutableLiveData<MessageDB>()
        var  addImageToLeft      = MutableLiveData<MessageDB>()
        var  changeOnlineStatus     = MutableLiveData<MessageDB>()
        /**
         * A value of true shows tvDisableChat and hides the send bar. A value of false changes
         * nothing.
         */
        var  isRemoveGroup   = MutableLiveData<Boolean>()

    }

    private var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Parsed from the "json_data" argument. getData, setValues and the success observer
     * dereference it with !!, so that argument is required. Its squadDTO is replaced when
     * chat-detail succeeds.
     */
    internal var chatDTO: ChatDTO?=null
    internal var chatViewModel: ChatViewModel? = null
    override var getDataViewModel: GetDataViewModel? = null
    /**
     * Read from the "user_type" argument. When true, the send bar is hidden, ivProfile gets no
     * click listener and the profile image URL is built on adminUrl instead of userImage.
     */
    internal var isAdminChat=false
    private var isChatDelete=false
    internal var isRecordUpdate = false
    /**
     * Stays 0 in this class. It is passed together with pageSize to ChatViewModel.getAllChat.
     */
    internal var limit = 0
    internal var list: ArrayList<Any>?=null
    internal var mAdapter:ChatMessageAdapter?=null
    private var mCurrentFlags: Int = 0
    private var mCurrentInputContentInfo: InputContentInfoCompat? = null
    private var mLinearLayoutManager: LinearLayoutManager?=null
    /**
     * True from the first keystroke of a typing burst until onTypingTimeout runs or a message is
     * sent. It makes the start-typing event go out once per burst.
     */
    private var mTyping = false
    internal var toast:Toast?=null
    private var tvToast: TextView? = null

    /**
     * Both handlers are built with no explicit looper, so they post to the looper of the thread
     * that constructs the fragment, which is the main thread.
     */
    internal val mTypingHandler = Handler()
    private val mScrollingHandler = Handler()

    /**
     * Number of rows requested per getAllChat call.
     */
    internal val pageSize = 40
    /**
     * "squads" by default, or the "type" argument; gotoSingleChat passes "user". Values other than
     * "user" are treated as a group: the socket room is joined and the group id is filled.
     */
    internal var type="squads"
    /**
     * Copied from chatDTO.type and later from the server's SquadDTO.type. It is compared with
     * "my_match" to route members' messages, and with "user" to choose between category and status
     * text.
     */
    internal var squadType=""

    /**
     * Messages picked by long press or by tap while in selection mode. The adapter receives this
     * same list object as its selectedList.
     */
    private val selectedList= ArrayList<MessageDB>()
    /**
     * Replaced in initView and isSocketConnected by the AppController socket. It can stay null,
     * and emitting methods check it before use.
     */
    internal var mSocket: Socket? = SocketHelper.mSocket
    /**
     * In "my_match" squads, ids of members whose isMyMember is "yes". Incoming messages from these
     * ids are drawn on the right, like the local user's own.
     */
    private var myMemberList=ArrayList<String>()

    /**
     * Request parameters for chat-detail. getData clears and refills them on each call.
     */
    override var values= HashMap<String, String>()

    /**
     * The arguments are read and the LiveData observers attached here, before any view exists. The
     * observers use the fragment lifecycle, so they outlive view recreation and are dropped only
     * when the fragment is destroyed.
     */
    public override fun onCreate( savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)



        bundle = arguments
        chatViewModel = ViewModelProviders.of(this).get(ChatViewModel::class.java)
        getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)

        if (bundle != null) {
            if (bundle!!.containsKey("type")) {
                type = bundle!!.getString("type")!!
            }

            if (bundle!!.containsKey("user_type")) {
                isAdminChat = bundle!!.getBoolean("user_type")
            }

            // The ChatDTO is parsed with Gson. Its fromId, fromImage, fromName and type are copied
            // into companion and instance fields that the header and the socket payloads read
            // later.
            if (bundle!!.containsKey("json_data")) {
                val json = bundle!!.getString("json_data")
                if (!TextUtils.isEmpty(json)) {
                    val dtoType = object : TypeToken<ChatDTO>() {}.type
                    chatDTO = Gson().fromJson(json, dtoType)
                    chatFromId=chatDTO!!.fromId
                    image=chatDTO!!.fromImage
                    name=chatDTO!!.fromName
                    squadType=chatDTO!!.type
                }
            }
        }
        connectLifeCycleObservers()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.single_chat_screen, container, false)
    }

    /**
     * appSession and utilities must be set before initGetData and initView, because the observers,
     * isSocketConnected and the text watcher use them. mgr is needed by the back-arrow click.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        appSession = AppSession.getInstance(context!!)
        utilities = Utilities.getInstance(context!!)

        initGetData()

        initHeader()

        initView()

        mgr = (activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)

        // The adapter, toast, server fetch and user-detail request start 350 ms after the view is
        // created (OnViewCreatedRunnable), so anything that touches mAdapter earlier finds it null.
        Handler().postDelayed(OnViewCreatedRunnable(this), 350)
    }

    /**
     * Hides MainActivity's shared header while the chat is shown. onActivityResult calls it again
     * after any successful result.
     */
    internal fun initHeader(){
        (activity as MainActivity).setHeaderVisibility(View.GONE)
    }

    /**
     * The whole setup runs in one try block, so an exception from any view or cast skips every
     * step after it and leaves only a stack trace.
     */
    private fun initView(){
        try{
            mSocket=(activity!!.application as AppController).socket
            dialogProgress=dialogProgress(activity!!)

            // The returned value is ignored here. The call is made so that the chat service is
            // started when no socket exists yet.
            isSocketConnected()

            mLinearLayoutManager = LinearLayoutManager (activity)
            rvList.layoutManager=mLinearLayoutManager
            ivScrollTop.visibility=View.GONE
            ivScrollBottom.visibility=View.GONE

            ivOptionBack.setOnClickListener(this)
            ivOptionBack2.setOnClickListener(this)
            tvButton.setOnClickListener(this)
            ivScrollTop.setOnClickListener(this)
            ivScrollBottom.setOnClickListener(this)
            ivOptionMore.setOnClickListener(this)
            ivAttachment.setOnClickListener(this)
            tvName.setOnClickListener(this)
            ivDelete.setOnClickListener(this)

            tvDisableChat.visibility=View.GONE
            llSendMessage.visibility=View.VISIBLE

            // On each scroll, the date bubble follows the first visible row. Scrolling with dy > 0
            // shows the bottom arrow and hides the top arrow, and any other move does the reverse.
            // Each event restarts a TYPING_SCROLL_LENGTH timer, so both arrows disappear only
            // after scrolling has paused that long.
            rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    firstVisibleItem = mLinearLayoutManager!!.findFirstVisibleItemPosition()
                    // At position 0 the bubble is hidden. Elsewhere, any vertical movement
                    // re-shows it with the date of the first visible row. Both need toast to
                    // exist, and createToast builds it.
                    if (firstVisibleItem == 0 && toast != null) {
                        hideToast()
                    } else if (toast != null && dy != 0) {
                        showToast(firstVisibleItem)
                    }

                    if (dy > 0) {
                        if (ivScrollBottom.visibility == View.GONE)
                            ivScrollBottom.visibility = View.VISIBLE

                        if (ivScrollTop.visibility == View.VISIBLE)
                            ivScrollTop.visibility = View.GONE

                    } else {
                        if (ivScrollBottom.visibility == View.VISIBLE)
                            ivScrollBottom.visibility = View.GONE

                        if (ivScrollTop.visibility == View.GONE)
                            ivScrollTop.visibility = View.VISIBLE
                    }
                    mScrollingHandler.removeCallbacks(onScrollTimeout)
                    mScrollingHandler.postDelayed(onScrollTimeout, Constants.TYPING_SCROLL_LENGTH)

                }
            })

            // The first change of a burst sets mTyping and, if the text is not empty, emits
            // CHAT_PRIVATE_TYPING. Every change restarts the TYPING_TIMER_LENGTH countdown, and
            // onTypingTimeout sends the stop event when it runs out. If the first change empties
            // the field, mTyping is still set and only the stop event goes out later.
            etMessage.addTextChangedListener(object :TextWatcher{
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                    if (mSocket != null) {
                        if (mSocket!!.connected()) {
                            // send a typing event and schedule the stop-typing event
                            if (!mTyping) {
                                mTyping = true
                                if (s.length > 0)
                                    sendTypingStatus(Constants.CHAT_PRIVATE_TYPING)

                            }
                            mTypingHandler.removeCallbacks(onTypingTimeout)
                            mTypingHandler.postDelayed(onTypingTimeout, Constants.TYPING_TIMER_LENGTH)
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                // The send button is grey while the field is empty and uses the gradient colour
                // once any character is typed.
                override fun afterTextChanged(s: Editable) {
                    if(s.length==0){
                        tvButton.delegate.backgroundColor=ContextCompat.getColor(context!!, R.color.gray_line)
                    }else{
                        tvButton.delegate.backgroundColor=ContextCompat.getColor(context!!, R.color.gradient_dark)
                    }
                }

            })

            llHeader2.visibility=View.GONE
            ivOptionBack2.visibility=if(type=="squads"){
                View.VISIBLE
            }else{
                View.VISIBLE
            }

           // Runs after the unconditional VISIBLE above, so admin chats end with the send bar
           // hidden.
           llSendMessage.visibility=if(isAdminChat){
               View.GONE
            }else{
               View.VISIBLE
            }

        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    /**
     * The mTyping check ensures one stop event per burst. sendText clears mTyping and sends its
     * own stop event, so a countdown still pending after a send emits nothing.
     */
    private val onTypingTimeout = object : Runnable {
        override fun run() {
            if (!mTyping) return
            mTyping = false
            sendTypingStatus(Constants.CHAT_STOP_PRIVATE_TYPING)
        }
    }

    /**
     * Can run after the view is gone, which is why both synthetic views are null-checked and any
     * exception is caught.
     */
    private val onScrollTimeout =object : Runnable {
        override fun run() {
            try {
                if (ivScrollBottom != null && ivScrollTop != null) {
                    ivScrollBottom.visibility = View.GONE
                    ivScrollTop.visibility = View.GONE
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun connectLifeCycleObservers(){
        try {

            isRemoveTypingStatus.observe(this, Observer<String> {
                removeTypingStatus(it)
            })

            isStartTypingStatus.observe(this, Observer<String> {
                addTypingStatus(it)
            })

            changeOnlineStatus.observe(this, Observer<MessageDB> {
                changeOnlineStatus(it)
            })

            addMessageToLeft.observe(this, Observer<MessageDB> {
                addMessageLeft(it)
            })

            addImageToLeft.observe(this, Observer<MessageDB> {
                addImageLeft(it)
            })

            // Only true is acted on, so a later false does not bring the send bar back.
            isRemoveGroup.observe(this, Observer<Boolean> {
                if(it) {
                    tvDisableChat.visibility=View.VISIBLE
                    llSendMessage.visibility=View.GONE
                }
            })
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Fetches the AppController socket if none is held. With a socket, it returns connected()
     * without starting anything. Without one, it asks Utilities to start the chat service and
     * returns false, so callers show a wait message and return.
     */
    internal fun isSocketConnected(): Boolean {
        if(mSocket==null){
            mSocket=(activity!!.application as AppController).socket
        }

        if(mSocket!=null) {
            return mSocket!!.connected()
        }

        Utilities.getInstance(activity!!).startChatService(true)
        return false
    }

    /**
     * Builds the chat-detail request from the user's token and the squad's type and id, shows the
     * progress dialog, and passes any extra arguments to fetchData.
     */
    override fun getData(vararg data: String) {
        values.clear()
        values["token"] = appSession!!.user!!.token
        values["type"] = chatDTO!!.squadDTO.type
        values["_id"] =  chatDTO!!.squadDTO.id

        checkPreGetData("chat-detail")
        getDataViewModel!!.fetchData(values,appSession!!, utilities!!, "chat-detail", *data)
    }

    /**
     * On success, chatDTO.squadDTO is replaced and name is rebuilt as a comma-separated list of
     * first names. In a "my_match" squad with Ann (isMyMember "yes"), Bo and Cy, myMemberList
     * becomes [Ann's id] and name becomes "Bo, Cy". In other squad types every member's name is
     * listed.
     */
    override fun initGetData(){
        val successObserver = Observer<LiveDataResult> {
            onPosGetData(it.requestType)
            if (it.isSuccess) {
                val dto = it.result.data as SquadDTO
                chatDTO!!.squadDTO = dto

                squadType=dto.type
                name=""

                if(!myMemberList.isEmpty()){
                    myMemberList.clear()
                }

                if (!dto.userList.isEmpty()) {
                    for (userDTO in dto.userList) {

                        if (squadType.equals("my_match", true) && userDTO.isMyMember.equals("yes", true)) {
                            myMemberList.add(userDTO.id)
                            continue
                        }
                        if (name.isEmpty()) {
                            name = userDTO.firstName
                        } else {
                            name += ", " + userDTO.firstName
                        }
                    }
                }

                // Local messages are loaded on an io thread while setValues fills the header on
                // the UI thread, so the two finish in either order.
                setDataFromLocal()

                setValues()
            } else {
                // Errors -1, 400 and NETWORK_ERROR close the screen, USER_INFO_MISSING shows a
                // dialog, and BASE_URL_MISSING starts BaseUrlTask. Any other error code only
                // dismisses the progress dialog.
                when (it.errorType) {
                    -1, 400, BaseInterface.NETWORK_ERROR -> {
                        activity!!.onBackPressed()
                    }
                    BaseInterface.USER_INFO_MISSING -> {
                        dialogOK(activity!!,resources.getString(R.string.whoops),resources.getString(R.string.user_info_missing))
                    }
                    BaseInterface.BASE_URL_MISSING -> BaseUrlTask(activity!!).getData()
                }
            }
        }

        // The observer is tied to the fragment lifecycle, so results arriving while the fragment
        // is stopped are delivered when it starts again.
        getDataViewModel!!.successData.observe(this, successObserver)
    }

    /**
     * The progress dialog is shown before every request and dismissed by onPosGetData, which the
     * success observer calls first.
     */
    override fun checkPreGetData(requestType: String) {
        dialogProgress!!.show()
    }

    override fun onPosGetData(requestType: String) {
        dialogProgress!!.dismiss()
    }

    override fun onClick(v: View) {
        try {

            // The picker uses request code 1111. onActivityResult accepts a result for it only
            // when the returned URI string ends with ".pdf".
            if(v==ivOptionMore){
                val intent = Intent()
                intent.type = "*/*"
                intent.action = Intent.ACTION_PICK
                startActivityForResult(Intent.createChooser(intent, ""), 1111)

            }else if(v==ivOptionBack){
                hideToast()
                mgr!!.hideSoftInputFromWindow(etMessage.windowToken, 0)
                activity!!.onBackPressed()
            }else if(v==tvButton){
                // The text is trimmed, so a message of only spaces is never sent.
                val message = etMessage.text.toString().trim()
                if (message.isEmpty())
                    return
                sendText(message)

            }else if(v==tvName||v==ivProfile){
                if(type=="squads"){
                    showBottomSheetDialog(activity!!)
                }else{
                    val dto= UserDTO()
                    dto.id=chatFromId
                    gotoProfile(dto)
                }

            }else if(v==ivDelete){
                deleteMessage()

            }else if(v==ivScrollTop){
                rvList.scrollToPosition(0)
            }else if(v==ivScrollBottom){
                rvList.scrollToPosition(mAdapter!!.itemCount - 1)

            }else if(v==ivAttachment){
                dialogImageChooser(activity!!, resources.getString(R.string.choose_photo))

            }else if(v==ivOptionBack2){
                activity!!.onBackPressed()
            }

        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    /**
     * All view work is posted to the UI thread, because the chat-detail result can arrive from a
     * non-UI callback. Joining the room calls mSocket with !!, so a null socket throws and is
     * caught by the surrounding try.
     */
    internal fun setValues(){
        try {
            activity!!.runOnUiThread {
                tvName.text=name
                if(!isAdminChat){
                    ivProfile.setOnClickListener(this)
                }

                // For group chats the socket room chatFromId is joined, with SetValuesAck as the
                // acknowledgement. Only the first category is shown, and the single profile image
                // is swapped for the four-cell squad image block.
                if(type!="user"){
                    ivProfile.setImageResource(R.drawable.ic_group)
                    mSocket!!.emit(Constants.JOIN_ROOM, chatFromId, SetValuesAck())

                    if (!chatDTO!!.squadDTO.category.isEmpty()){
                        // Only the first category is shown.
                        tvCategory.text=chatDTO!!.squadDTO.category[0].categoryName
                    }
                    tvName.text=name
                    tvStatus.text=""
                    ivStatus.visibility=View.GONE
                    ivProfile.visibility=View.GONE
                    llSquadImage.visibility=View.VISIBLE
                    setSquadImages(chatDTO!!.squadDTO)

                }else{
                    if(!TextUtils.isEmpty(image)) {
                        // The URL is the base URL (adminUrl for admin chats, userImage otherwise)
                        // with the image file name appended. No image is loaded when image is
                        // empty.
                        val imageURl = appSession!!.urls!!.let {
                            appSession!!.urls!!.let {
                                (if (!isAdminChat) it.userImage else it.adminUrl)
                            } + image
                        }
                        ivProfile.visibility=View.VISIBLE
                        llSquadImage.visibility=View.GONE
                        Glide.with(activity!!).load(imageURl)
                             .error(R.drawable.default_circle).placeholder(R.drawable.default_circle)
                                .override(ivProfile.width, ivProfile.height)
                                .centerCrop().into(ivProfile)
                    }
                }
            }

        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Resets paging to page 1, marks loading, and replaces mMessages and the adapter. Rows held
     * before the call are dropped from the list. The adapter receives both click callbacks and
     * chatViewModel.
     */
    internal fun setView() {
        page=1
        isChatLoading=true
        mMessages = ArrayList()
        mAdapter = ChatMessageAdapter(activity!!, mMessages,onClickCallback,onLongClickCallback,chatViewModel!!)
        mAdapter!!.setChatType(type)
        mAdapter!!.setChatSquadType(squadType)
        rvList.adapter = mAdapter
        // The list stays invisible for 100 ms after the new adapter is attached and is then shown.
        rvList.visibility=View.INVISIBLE

        Handler().postDelayed(object : Runnable {
            override fun run() {

                rvList.visibility = View.VISIBLE

            }
        }, 100)

    }

    /**
     * Time-log rows and note rows cannot be selected. Any other row toggles in selectedList, only
     * that row is redrawn, and setHeader2 updates the count and the back-press handling.
     */
    private val onLongClickCallback = object:OnLongClickListenerApp.OnLongClickCallback{
        override fun onLongClicked(view: View, position: Int) {
            if (mAdapter!!.getItem(position).type == MessageDB.TYPE_TIME_LOG) {
                return
            }
            // Indexing mMessages with the adapter position assumes that the adapter shows
            // mMessages in the same order.
            if(mMessages[position].type!=MessageDB.TYPE_NOTE) {
                if (selectedList.contains(mMessages[position])) {
                    selectedList.remove(mMessages[position])
                } else{
                    selectedList.add(mMessages[position])
                }

                mAdapter!!.selectedList = selectedList
                mAdapter!!.notifyItemChanged(position)

                setHeader2()
            }
        }
    }

    /**
     * While anything is selected, a tap toggles selection just like a long press. Otherwise the
     * tap either loads earlier messages or opens an image or GIF full-screen.
     */
    private val onClickCallback = object:OnClickListenerAppChat.OnClickCallback{
        override fun onClicked(view: View, position: Int,type:String) {
            if (selectedList.size >= 1) {
                if (mAdapter!!.getItem(position).type == MessageDB.TYPE_TIME_LOG) {
                    return
                }
                if (selectedList.contains(mMessages[position])) {
                    selectedList.remove(mMessages[position])
                } else{
                    selectedList.add(mMessages[position])
                }

                mAdapter!!.selectedList = selectedList
                mAdapter!!.notifyItemChanged(position)

                setHeader2()
            }else{
                // The tap is honoured only when no load is running and the adapter holds more than
                // 3 items. The loop stops at the first row with a date, so page rises by exactly
                // one per tap, for example from 1 to 2, before the next local load.
                if (mAdapter!!.getItem(position).type == MessageDB.TYPE_LOAD_EARLIER&& !isChatLoading) {
                    if (mAdapter!!.itemCount > 3) {
                        for (i in 0 until mAdapter!!.itemCount - 1) {
                            if (!TextUtils.isEmpty(mAdapter!!.getItem(i).dateTime)) {
                                page++

                                isChatLoading=true
                                setDataFromLocal()
                                break
                            }
                        }
                    }
                }

                // The type argument comes from the adapter. Image file names are prefixed with the
                // chatImage base URL. GIF rows built by sendUploadImage store the full link URI as
                // fileName, so no prefix is added.
                if (view.id == R.id.msg_img|| view.id == R.id.llItem) {
                    try {
                        if(type== Constants.MESSAGE_TYPE_IMAGE) {
                            val list = ArrayList<String>()
                            list.add(mMessages[position].fileName)
                            ImageFullViewPagerDialog(activity!!,list, 0,R.drawable.default_square, appSession!!.urls!!.chatImage).show()
                        }else if(type== Constants.MESSAGE_TYPE_GIF){
                            val list = ArrayList<String>()
                            list.add(mMessages[position].fileName)
                            ImageFullViewPagerDialog(activity!!,list, 0,R.drawable.default_square,"").show()
                        }
                    }catch (e: ActivityNotFoundException) {
                        Toast.makeText(context, "No app for this type of file.", Toast.LENGTH_LONG).show()
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                }
            }
        }
    }
    /**
     * Marks the chat as in the foreground and cancels the notification posted with id 999.
     */
    override fun onResume() {
        super.onResume()
        isChatMessageMinimise=false
        val manager=activity!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(999)
    }

    override fun onPause() {
        isChatMessageMinimise=true
        super.onPause()
    }

    override fun onStop() {
        isChatMessageMinimise=true
        super.onStop()
    }
    /**
     * Shows the selection header with the count. MainActivity's back listener is set to this
     * fragment when exactly one row is selected and cleared at zero. Sizes above one leave it
     * unchanged.
     */
    private fun setHeader2(){
        try {
            tvCount.text = (selectedList.size).toString()
            if (selectedList.size >= 1) {
                llHeader2.visibility = View.VISIBLE
            } else {
                llHeader2.visibility = View.GONE
            }

            (activity as MainActivity).apply {
                if (selectedList.size==1) {
                    setOnBackPressedListener(this@SingleChat)
                }else if (selectedList.size == 0) {
                    setOnBackPressedListener(null)
                }
            }
        }catch (e:Exception){
            e.printStackTrace()

        }
    }

    /**
     * Asks the server, over CHAT_GET_USER_DETAIL, for details about chatFromId. UserInfoAck
     * handles the answer. Nothing is sent without a socket, a chatFromId and a logged-in user id.
     */
    internal fun getUserInfo() {
        if(mSocket==null)return

        if (!TextUtils.isEmpty(chatFromId) && appSession!!.user != null && !TextUtils.isEmpty(appSession!!.user!!.id)) {
            val jsonObject = JSONObject()
            try {
                jsonObject.put(Constants.PN_FROM_ID, appSession!!.user!!.id)
                jsonObject.put(Constants.PN_TO_ID, chatFromId)
                jsonObject.put(Constants.PN_USER_TYPE, type)

            } catch (e: JSONException) {
                e.printStackTrace()
                return
            }
            mSocket!!.emit(Constants.CHAT_GET_USER_DETAIL, jsonObject.toString(), UserInfoAck(this))
        }
    }

    /**
     * When the socket is not connected, a wait message is shown, the socket is refreshed from
     * AppController and a reconnect is started. The text stays in the field so the user can send
     * again.
     */
    private fun sendText(message: String ) {
        try {
            // The local insert and the socket emit are independent: the emit happens right away,
            // while the row appears only after addMessage returns on the io thread. Both carry the
            // same uuId.
            if(!isSocketConnected()) {
                Toast.makeText(activity, getString(R.string.wait_connection_to_server), Toast.LENGTH_LONG)
                        .show()

                val application = activity!!.application as AppController
                mSocket=application.socket
                application.connectSocket()
                return
            }

            // Clearing this keeps a pending onTypingTimeout from sending a second stop event after
            // the one sent below.
            mTyping = false

            val newMessage=MessageDB()
            newMessage.status=Constants.STATUS_SENT
            newMessage.messageType=Constants.MESSAGE_TYPE_TEXT
            newMessage.userType=Constants.USER_TYPE_ME
            newMessage.message=message

            newMessage.fromId=appSession!!.user!!.id
            newMessage.toId=chatFromId
            newMessage.groupId=if(type=="user"){
                ""
            }else{
                chatFromId
            }

            newMessage.fromName=appSession!!.user!!.firstName
            newMessage.userId=appSession!!.user!!.id
            newMessage.uuId=UUID.randomUUID().toString()
            newMessage.userName=appSession!!.user!!.firstName

            newMessage.dateTime="" + DateUtilsApp.utcCurrentDateTimeMS

            // addMessage runs on an io thread, and the result is handled on the main thread, where
            // the row is drawn on the right with its new id and the input is cleared.
            Flowable.create(FlowableOnSubscribe<Long> { emitter ->
                emitter.onNext(chatViewModel!!.addMessage(newMessage))
                emitter.onComplete()
            }, BackpressureStrategy.BUFFER)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy( onNext = {
                        if(it==null||it!=0L) {
                            newMessage.id = it
                            isRecordUpdate=true
                            addMessageRight(newMessage,true)
                            etMessage.setText("")
                        }
                    })

            // The stop-typing event is emitted before the message itself.
            sendTypingStatus(Constants.CHAT_STOP_PRIVATE_TYPING)

            val jsonObject = JSONObject()
            try {
                jsonObject.put(Constants.PN_FROM_ID, appSession!!.user!!.id)
                // The sender name is the first name plus the first letter of the last name. "Ann"
                // and "Smith" give "Ann S"; an empty last name gives "Ann ".
                jsonObject.put(Constants.PN_FROM_NAME, appSession!!.user!!.firstName+" "+appSession!!.user!!.lastName!!.take(1))
                jsonObject.put(Constants.PN_UUID, newMessage.uuId)
                jsonObject.put(Constants.PN_GROUP_ID, if(type=="user"){
                    ""
                }else{
                    chatFromId
                })
                jsonObject.put(Constants.PN_TO_ID, chatFromId)
                jsonObject.put(Constants.PN_TO_NAME, name)
                jsonObject.put(Constants.PN_MESSAGE, message)
                jsonObject.put(Constants.PN_USER_TYPE, Constants.USER_TYPE_ME)
                jsonObject.put(Constants.PN_MESSAGE_TYPE, Constants.MESSAGE_TYPE_TEXT)
                jsonObject.put(Constants.PN_SQUAD_TYPE, squadType)
                jsonObject.put(Constants.PN_CHAT_TYPE, type)
                // Both time fields are sent empty. The local row instead gets its time from
                // utcCurrentDateTimeMS.
                jsonObject.put(Constants.PN_DATE_TIME, "")
                jsonObject.put(Constants.PN_CURRENT_TIME, "")

            } catch (e: JSONException) {
                e.printStackTrace()
                return
            }

            // The message is emitted on CHAT_PRIVATE_MESSAGE, with SendTextAck receiving the
            // server's acknowledgement.
            mSocket!!.emit(Constants.CHAT_PRIVATE_MESSAGE, jsonObject.toString(), SendTextAck())
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Loads one page of stored messages for chatFromId on an io thread and hands the list to
     * LocalMessagesHandler on the main thread. Nothing happens without a chatFromId and a
     * logged-in user id.
     */
    internal fun setDataFromLocal(){
        try {
            if (!TextUtils.isEmpty(chatFromId) && appSession!!.user != null && !TextUtils.isEmpty(appSession!!.user!!.id)) {
                // The page is selected by limit, pageSize and the chat type. If the query throws,
                // a note row is inserted at the top and the stack trace is printed.
                Observable.create(ObservableOnSubscribe<List<MessageDB>> { emitter ->
                    emitter.onNext(chatViewModel!!.getAllChat(chatFromId, limit, pageSize, type))
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                                onNext = LocalMessagesHandler(this),
                                onError = {

                                    addNote()

                                    it.printStackTrace()

                                    if (!isAdded) return@subscribeBy
                                },
                                onComplete = {

                                    addNote()

                                    if (!isAdded) return@subscribeBy
                                }
                        )
            }
        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    /**
     * Suppressed while a page is loading, so rows added during a load do not pull the view to the
     * end.
     */
    internal fun scrollToBottom(){
        try {
            if(isChatLoading)return
            rvList.scrollToPosition(mAdapter!!.itemCount - 1)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * In "my_match" squads, messages from the user's own members go to addMessageRight instead. A
     * date separator is added first when the day changes.
     */
    internal fun addMessageLeft(message: MessageDB) {
        try {
            if(squadType.equals("my_match",true)) {
                if (myMemberList.contains(message.fromId)) {
                    addMessageRight(message)
                    return
                }
            }

            checkTimeLog(message)
            message.type = MessageDB.TYPE_MESSAGE_LEFT

            mMessages.add(message)
            // Before the adapter exists, the message is only added to mMessages, and setView later
            // replaces that list.
            if(mAdapter==null)return

            mAdapter!!.notifyItemInserted(mMessages.size - 1)
            scrollToBottom()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * With isNew, which the local send paths pass, the list scrolls to the end even during a load.
     * Otherwise scrollToBottom applies and respects isChatLoading.
     */
    internal fun addMessageRight(message: MessageDB,isNew: Boolean = false) {
        try {
            checkTimeLog(message)
            message.type = MessageDB.TYPE_MESSAGE_RIGHT

            mMessages.add(message)
            mAdapter!!.notifyItemInserted(mMessages.size - 1)

            if(isNew){
                rvList.scrollToPosition(mAdapter!!.itemCount - 1)

            }else{
                scrollToBottom()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Used for the user's own images, GIFs and PDFs. It follows the same separator and scroll
     * rules as addMessageRight.
     */
    internal fun addImageRight(message: MessageDB,isNew: Boolean = false) {
        try {
            checkTimeLog(message)
            message.type = MessageDB.TYPE_IMAGE_RIGHT

            mMessages.add(message)
            mAdapter!!.notifyItemInserted(mMessages.size - 1)

            if(isNew){
                rvList.scrollToPosition(mAdapter!!.itemCount - 1)

            }else{
                scrollToBottom()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Incoming images from the user's own members in a "my_match" squad go through
     * addMessageRight, as in addMessageLeft.
     */
    internal fun addImageLeft(message: MessageDB) {
        try {
            if(squadType.equals("my_match",true)) {
                if (myMemberList.contains(message.fromId)) {
                    addMessageRight(message)
                    return
                }
            }

            checkTimeLog(message)
            message.type = MessageDB.TYPE_IMAGE_LEFT

            mMessages.add(message)
            mAdapter!!.notifyItemInserted(mMessages.size - 1)
            scrollToBottom()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Adds a date separator before a new row when the list is empty, or when the last row's label
     * from getTimeLog differs from the new row's. For example, a last row labelled "Yesterday"
     * followed by a message labelled "Today" inserts a "Today" separator. Separators keep their
     * raw dateTime, so they take part in the comparison.
     */
    private fun checkTimeLog(message: MessageDB) {
        try {
            if (mMessages.size == 0) {
                addTimeLog(message.dateTime)
            } else if (mMessages.size > 0 && DateUtilsApp.getTimeLog(mMessages[mMessages.size - 1].dateTime) != DateUtilsApp.getTimeLog(message.dateTime)) {
                addTimeLog(message.dateTime)
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * The separator row shows the label and keeps the raw time, so later checkTimeLog calls and
     * the date bubble can read it.
     */
    private fun addTimeLog(time: String) {
        try {
            val messageDTO= MessageDB()
            messageDTO.message=DateUtilsApp.getTimeLog(time)
            messageDTO.dateTime=time
            messageDTO.type = MessageDB.TYPE_TIME_LOG
            mMessages.add(messageDTO)
            mAdapter!!.notifyItemInserted(mMessages.size - 1)
            scrollToBottom()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Shows the typing text in the header. For squad types other than "user", the category line is
     * hidden while the text is shown.
     */
    private fun addTypingStatus(status:String){
        if(tvStatus==null)return
        tvStatus.visibility=View.VISIBLE
        tvStatus.text=status
        if(squadType!="user") {
            tvCategory.visibility=View.GONE
        }
    }

    /**
     * Restores the header after typing stops, based on the last online status. Online: single
     * chats show msg, and squads clear the text and show the category again. Offline: squads hide
     * the status line, and single chats show COFFLINE.
     */
    private fun removeTypingStatus(msg:String) {
        try {
            if(tvStatus==null)return
            ivStatus.visibility=View.VISIBLE
            if (status == "1") {
                tvStatus.text=msg
                if(squadType!="user") {
                    tvStatus.text=""
                    tvCategory.visibility=View.VISIBLE
                }
            }else{
                tvStatus.text=msg
                if(squadType!="user") {
                    tvStatus.visibility=View.GONE
                    tvCategory.visibility=View.VISIBLE
                }else{
                    tvStatus.text=BaseInterface.COFFLINE
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Adds the Load Earlier row at the current end of mMessages, after any rows already there.
     */
    internal fun addLoadEarlier(message: String) {
        try {
            val dto = MessageDB()
            dto.message = message
            dto.type = MessageDB.TYPE_LOAD_EARLIER
            mMessages.add(dto)
            mAdapter!!.notifyItemInserted(mMessages.size - 1)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * The note is inserted at index 0, so every existing row's position shifts up by one.
     */
    internal fun addNote(){
        try {
            if(mMessages==null){
                mMessages=ArrayList()
            }
            val messageDTO = MessageDB()
            messageDTO.type = MessageDB.TYPE_NOTE
            // Inserting at index 0 shifts every later row by one, and notifyItemInserted(0) tells
            // the adapter about that shift.
            mMessages.add(0, messageDTO)
            mAdapter!!.notifyItemInserted(0)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Called by MainActivity only while this fragment is the registered back listener. It clears
     * the selection, unregisters through setHeader2 and redraws every row to drop the highlight.
     */
    override fun onBackPressed() {
        try {
            selectedList.clear()
            setHeader2()

            mAdapter!!.selectedList=selectedList
            mAdapter!!.notifyDataSetChanged()
        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    /**
     * event is CHAT_PRIVATE_TYPING or CHAT_STOP_PRIVATE_TYPING, as the callers pass it. No
     * acknowledgement is requested. Nothing is sent without a socket, a chatFromId and a logged-in
     * user id.
     */
    internal fun sendTypingStatus(event: String) {
        if(mSocket==null)return
        if (!TextUtils.isEmpty(chatFromId) && appSession!!.user != null && !TextUtils.isEmpty(appSession!!.user!!.id)) {
            val jsonObject = JSONObject()
            try {
                jsonObject.put(Constants.PN_FROM_ID, appSession!!.user!!.id)
                jsonObject.put(Constants.PN_FROM_NAME, Utilities.upperCaseFirst(appSession!!.user!!.firstName))
                jsonObject.put(Constants.PN_TO_ID, chatFromId)
                jsonObject.put(Constants.PN_GROUP_ID, if(type=="user"){
                    ""
                }else{
                    chatFromId
                })

                jsonObject.put(Constants.PN_CHAT_TYPE, type)
                jsonObject.put(Constants.PN_TO_NAME, name)
                // Here the user-type field carries the chat type, while sendText sends
                // USER_TYPE_ME in the same field.
                jsonObject.put(Constants.PN_USER_TYPE, type)
            } catch (e: JSONException) {
                e.printStackTrace()
                return
            }
            mSocket!!.emit(event, jsonObject.toString())
        }
    }

    /**
     * Builds the floating date bubble as a custom Toast that uses the time-log row layout. tvToast
     * keeps its text view so showToast can change the label.
     */
    internal fun createToast() {
        try {
            val inflater = activity!!.layoutInflater
            val layout = inflater.inflate(R.layout.chat_message_item_log, activity!!.findViewById<View>(R.id.custom_toast_layout) as? ViewGroup)

            tvToast = layout.findViewById<View>(R.id.tv_msg) as TextView

            toast = Toast(activity)
            toast!!.duration = Toast.LENGTH_SHORT
            // The bubble is placed at the top centre, pushed down by header_height pixels.
            val height = resources.getDimensionPixelSize(R.dimen.header_height)

            toast!!.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, height)

            toast!!.view = layout
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * pos is an adapter position used as an index into mMessages. The label comes from getTimeLog.
     * "Today" and "Yesterday" are replaced by localised strings, and any other label is shown
     * unchanged.
     */
    private fun showToast(pos:Int){
        try {
            var dateTime=DateUtilsApp.getTimeLog(mMessages[pos].dateTime)
            // The match ignores case, so "today" is replaced as well.
            if(dateTime.equals("Today",true)){
                dateTime=context!!.resources.getString(R.string.today)
            }else if(dateTime.equals("Yesterday",true)){
                dateTime=context!!.resources.getString(R.string.yesterday)
            }
            tvToast!!.text= dateTime

            toast!!.show()
            toast!!.view.visibility=View.VISIBLE
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * The view is made invisible before the toast is cancelled.
     */
    private fun hideToast(){
        try {
            if (toast != null) {
                toast!!.view.visibility = View.INVISIBLE
                toast!!.cancel()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Acts only on updates for the open chat's user (dto.fromId == chatFromId). A dto.type of 1
     * means online and anything else offline. Offline single chats show "last seen at" with the
     * time taken from chatDTO.user.date.
     */
    private fun changeOnlineStatus(dto: MessageDB){
        try {
            if(dto.fromId==chatFromId) {
                status=if(dto.type==1){
                          "1"
                }else{
                          "0"
                }

                if (status=="1") {
                    tvStatus.text=resources.getString(R.string.online)
                    if(squadType!="user") {
                        tvStatus.text=""
                        tvCategory.visibility=View.VISIBLE
                    }
                    ivStatus.visibility=View.VISIBLE
                    tvStatus.visibility=View.VISIBLE
                }else{
                    if(squadType!="user") {
                        tvStatus.visibility=View.GONE
                        tvCategory.visibility=View.VISIBLE
                    }else{
                        // dto.dateTime only has to parse as a Long, because the time is then
                        // overwritten with chatDTO.user.date. A value that does not parse throws,
                        // and the header is left unchanged.
                        val date = Date(dto.dateTime.toLong())
                        date.time=chatDTO!!.user.date
                        var time=DateUtilsApp.getDateDifference(date.time)

                        ivStatus.visibility=View.GONE
                        tvStatus.text="last seen at "+time
                    }
                }

               // The statusCode is copied into chatDTO so later reads see the latest value.
               if(chatDTO!=null){
                   chatDTO!!.statusCode=dto.statusCode
               }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Only RESULT_OK results are handled. Every image branch compresses the chosen image into a
     * new "COMPRESS_<timestamp>.jpg" file under /Squads/send and sends the compressed copy.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
            if(activity==null)return
            if(resultCode != Activity.RESULT_OK) {
                return
            }
            // The header is hidden again after any successful result, including the one a child
            // fragment reports with request code 9090 from its onDestroy.
            initHeader()
            when (requestCode) {
                // The file path is resolved from the returned URI, falling back to the URI's own
                // path. It is saved in appSession.filePath so that the 113 branch can fall back to
                // it.
                111 -> {
                    if (data == null) {
                        return
                    }
                    try {
                        if(data.data==null)return
                        if (data.data != null) {
                            val selectedMediaUri = data.data
                            picturePath = utilities!!.getAbsolutePath(selectedMediaUri!!)
                            if (TextUtils.isEmpty(picturePath)) {
                                picturePath = selectedMediaUri.path!!
                            }

                            appSession!!.filePath = picturePath
                            val projection = arrayOf(MediaStore.Images.Media._ID)
                            // Looks the file up in MediaStore by its DATA path. When a row is
                            // found, cropPicturePath becomes the path of that row's content URI.
                            val cursor = activity!!.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.ImageColumns.DATA + "=? ", arrayOf(picturePath), null)
                            if (cursor != null && cursor.moveToFirst()) {
                                val column_index = cursor.getColumnIndex(MediaStore.Images.Media._ID)
                                val imageUri = Uri.parse("content://media/external/images/media/" + cursor.getInt(column_index))
                                cropPicturePath = imageUri.path!!

                            }

                            cursor!!.close()

                            val timeStamp = SimpleDateFormat("ddMMMyyyy_HHmmss", Locale.US).format(Date())
                            val mFileName = String.format("COMPRESS_%s.jpg", timeStamp)
                            val mNewFile = utilities!!.getNewFile("/Squads/send", mFileName)
                            val mNewImageUri = FileProvider.getUriForFile(activity!!, activity!!.packageName + ".provider", mNewFile)
                            val mNewImagePath = mNewFile.path
                            val imageCompression = ImageCompression()
                            sendUploadImage(imageCompression.compressImage(picturePath!!, mNewImagePath))
                        }else{
                            Toast.makeText(activity, resources.getString(R.string.gallery_pick_error),Toast.LENGTH_LONG).show()
                        }
                    }catch (e:Exception){
                        e.printStackTrace()
                        Toast.makeText(activity,resources.getString(R.string.gallery_pick_error),Toast.LENGTH_LONG).show()
                    }

                }
                // No data is read from the result. The branch relies on picturePath already
                // holding the captured file's path.
                112 -> {
                    try {

                        if (!TextUtils.isEmpty(picturePath)) {
                            val captureFile = File(picturePath)
                            val captureUri = FileProvider.getUriForFile(activity!!, activity!!.packageName + ".provider", captureFile)
                            cropPicturePath = captureUri.path!!

                            val timeStamp = SimpleDateFormat("ddMMMyyyy_HHmmss", Locale.US).format(Date())
                            val mFileName = String.format("COMPRESS_%s.jpg", timeStamp)
                            val mNewFile = utilities!!.getNewFile("/Squads/send", mFileName)
                            val mNewImageUri = FileProvider.getUriForFile(activity!!, activity!!.packageName + ".provider", mNewFile)
                            val mNewImagePath = mNewFile.path
                            val imageCompression = ImageCompression()
                            sendUploadImage(imageCompression.compressImage(picturePath!!, mNewImagePath))

                        }else{
                            Toast.makeText(activity, resources.getString(R.string.camera_capture_error),Toast.LENGTH_LONG).show()
                        }
                    }catch (e:Exception){
                        e.printStackTrace()
                        Toast.makeText(activity, resources.getString(R.string.camera_capture_error),Toast.LENGTH_LONG).show()
                    }

                }
                // The first candidate that names an existing file is used, in this order:
                // cropPicturePath, appSession.cropImagePath, picturePath, appSession.filePath. If
                // cropPicturePath is missing but picturePath exists, picturePath is compressed and
                // sent.
                113 -> {
                    try {
                        if ((TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath).isFile)) {
                            cropPicturePath = appSession!!.cropImagePath
                        }

                        if ((TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath).isFile)) {
                            cropPicturePath = picturePath
                        }

                        if ((TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath).isFile)) {
                            cropPicturePath = appSession!!.filePath
                        }


                        if (!TextUtils.isEmpty(cropPicturePath) && File(cropPicturePath).isFile) {

                            val timeStamp = SimpleDateFormat("ddMMMyyyy_HHmmss", Locale.US).format(Date())
                            val mFileName = String.format("COMPRESS_%s.jpg", timeStamp)
                            val mNewFile = utilities!!.getNewFile("/Squads/send", mFileName)
                            val mNewImageUri = FileProvider.getUriForFile(activity!!, activity!!.packageName + ".provider", mNewFile)
                            val mNewImagePath = mNewFile.path
                            val imageCompression = ImageCompression()
                            sendUploadImage(imageCompression.compressImage(cropPicturePath!!, mNewImagePath))

                        }else{
                            Toast.makeText(activity, resources.getString(R.string.crop_action_error),Toast.LENGTH_LONG).show()
                        }
                    }catch (e:Exception){
                        e.printStackTrace()
                        Toast.makeText(activity, resources.getString(R.string.crop_action_error),Toast.LENGTH_LONG).show()
                    }

                }

                // Handles the picker started by ivOptionMore. The check is on the URI text, so a
                // content URI without a ".pdf" ending is refused with the not_pdf message.
                1111 -> {
                    if(data==null)return
                    try {
                        if(data.data==null)return
                        val selectedMediaUri = data.data

                        val uri: String? = selectedMediaUri!!.toString()
                        if (!uri!!.endsWith(".pdf")) {
                            Toast.makeText(activity, resources.getString(R.string.not_pdf),Toast.LENGTH_LONG).show()
                            return
                        }

                        // The PDF is sent from its resolved local path without compression. The
                        // generated name is passed along, but sendUploadFile stores an empty file
                        // name.
                        picturePath = utilities!!.getAbsolutePath(selectedMediaUri)
                        if (TextUtils.isEmpty(picturePath)) {
                            picturePath = selectedMediaUri.path!!
                        }

                        appSession!!.filePath = picturePath
                        val projection = arrayOf(MediaStore.Images.Media._ID)
                        val cursor = activity!!.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.ImageColumns.DATA + "=? ", arrayOf(picturePath), null)
                        if (cursor != null && cursor.moveToFirst()) {
                            val column_index = cursor.getColumnIndex(MediaStore.Images.Media._ID)
                            val imageUri = Uri.parse("content://media/external/images/media/" + cursor.getInt(column_index))
                            cropPicturePath = imageUri.path!!

                        }

                        cursor!!.close()

                        if(!TextUtils.isEmpty(picturePath) && File(picturePath).isFile) {
                            val timeStamp = SimpleDateFormat("ddMMMyyyy_HHmmss", Locale.US).format(Date())
                            val mFileName = String.format("COMPRESS_%s.jpg", timeStamp)
                            val mNewFile = utilities!!.getNewFile("/Squads/send", mFileName)
                            val mNewImageUri = FileProvider.getUriForFile(activity!!, activity!!.packageName + ".provider", mNewFile)

                            sendUploadFile(picturePath!!,Constants.MESSAGE_TYPE_PDF,mFileName)
                        }else{
                            Toast.makeText(activity, resources.getString(R.string.crop_action_error),Toast.LENGTH_LONG).show()
                        }
                    }catch (e:Exception){
                        e.printStackTrace()
                        Toast.makeText(activity, resources.getString(R.string.gallery_pick_error),Toast.LENGTH_LONG).show()
                    }
                }

            }

        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    /**
     * Stores an outgoing image or GIF locally and draws it on the right. Nothing is emitted on the
     * socket here. The row is added only after addMessage returns on an io thread.
     */
    private fun sendUploadImage(picturePath:String, messageType:String= Constants.MESSAGE_TYPE_IMAGE){
        try {
            if(!isSocketConnected()) {
                Toast.makeText(activity, "Wait Connecting to server", Toast.LENGTH_LONG).show()
                return
            }

            val message=MessageDB()

            // Images must exist as local files and are stored as waiting for upload with an empty
            // file name. Other types, such as the GIF link from the keyboard, are stored as sent,
            // with the path itself as the file name.
            if(messageType==Constants.MESSAGE_TYPE_IMAGE) {
                if (TextUtils.isEmpty(picturePath) || !File(picturePath).isFile) {
                    Toast.makeText(context,"SEND IMAGE NOT FOUND",Toast.LENGTH_LONG).show()
                    return
                }
                message.status = Constants.STATUS_WAIT_FOR_UPLOADING
                message.fileName=""
            }else{
                message.status = Constants.STATUS_SENT
                message.fileName=picturePath
            }
            message.messageType=messageType
            message.userType= Constants.USER_TYPE_ME
            message.filePath=picturePath
            message.message=""

            message.fromId=appSession!!.user!!.id
            message.toId=chatFromId
            message.groupId=if(type=="user"){
                ""
            }else{
                chatFromId
            }

            message.fromName=appSession!!.user!!.firstName+" "+appSession!!.user!!.lastName
            message.userId=appSession!!.user!!.id
            message.userName=appSession!!.user!!.firstName+" "+appSession!!.user!!.lastName

            message.dateTime="" + DateUtilsApp.utcCurrentDateTimeMS
            message.uuId=UUID.randomUUID().toString()

            // The emitter sends one value and never completes, so the subscriber receives exactly
            // one id.
            Observable.create(ObservableOnSubscribe<Long> { emitter ->
                emitter.onNext(chatViewModel!!.addMessage(message))
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<Long> {
                        override fun accept(id: Long?) {
                            if(id==null||id!=0L) {
                                message.id = id!!
                                isRecordUpdate=true
                                addImageRight(message,true)
                                etMessage.setText("")
                            }
                        }
                    })

        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    /**
     * Same flow as sendUploadImage for documents. It needs a connected socket and an existing
     * local file, and the row is drawn through addImageRight.
     */
    private fun sendUploadFile(picturePath: String, messageTypePdf: String,fileName:String) {
        try {
            if(!isSocketConnected()) {
                Toast.makeText(activity, "Wait Connecting to server", Toast.LENGTH_LONG).show()
                return
            }

            if (TextUtils.isEmpty(picturePath) || !File(picturePath).isFile) {
                Toast.makeText(context,"SEND IMAGE NOT FOUND",Toast.LENGTH_LONG).show()
                return
            }

            val message=MessageDB()
            // Files are stored waiting for upload with an empty file name and the given type.
            message.status = Constants.STATUS_WAIT_FOR_UPLOADING
            message.messageType=messageTypePdf
            message.userType= Constants.USER_TYPE_ME
            message.fileName=""
            message.filePath=picturePath
            message.message=""

            message.fromId=appSession!!.user!!.id
            message.toId=chatFromId
            message.groupId=if(type=="user"){
                ""
            }else{
                chatFromId
            }

            message.fromName=appSession!!.user!!.firstName+" "+appSession!!.user!!.lastName
            message.userId=appSession!!.user!!.id
            message.userName=appSession!!.user!!.firstName+" "+appSession!!.user!!.lastName

            message.dateTime="" + DateUtilsApp.utcCurrentDateTimeMS
            message.uuId=UUID.randomUUID().toString()

            Observable.create(ObservableOnSubscribe<Long> { emitter ->
                emitter.onNext(chatViewModel!!.addMessage(message))
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<Long> {
                        override fun accept(id: Long?) {
                            if(id==null||id!=0L) {
                                message.id = id!!
                                isRecordUpdate=true
                                addImageRight(message,true)
                                etMessage.setText("")
                            }
                        }
                    })

        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    //bottom sheet
    private fun showBottomSheetDialog(activity: Activity) {
        // Lists the squad's members, other than the local user, in a bottom sheet. A tapped friend
        // opens a nested single chat, and anyone else opens their profile. The sheet reference is
        // cleared when the sheet is dismissed.
        try {
            bottomSheetDialog = BottomSheetDialog(activity, R.style.SheetDialog)
            val view = activity.layoutInflater.inflate(R.layout.bottom_sheet_rv, null)
            val rvRecentList = view.findViewById<RecyclerView>(R.id.rvRecentList)
            view.findViewById<TextView>(R.id.tvHeadingUp).text = "Members"
            val adapter = ChatAdapter(activity, convertListToChatList(chatDTO!!.squadDTO), chatViewModel!!)
            rvRecentList.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            rvRecentList.isNestedScrollingEnabled = true
            adapter.setOnClickCallback(object : OnClickListenerApp.OnClickCallback {
                override fun onClicked(view: View, position: Int) {
                    // The callback is replaced by a no-op before navigating, so further taps on
                    // the sheet do nothing while it closes.
                    adapter.setOnClickCallback(OnClickListenerApp.OnClickCallback { _, _ -> }, true)
                    val chatDto = adapter.list[position] as ChatDTO

                    // Friendship is decided by isFriend being exactly "yes".
                    if(chatDto.user.isFriend=="yes") {
                        gotoSingleChat(chatDto)
                    }else{
                        gotoProfile(chatDto.user)
                    }

                    bottomSheetDialog!!.dismiss()
                }
            })
            rvRecentList.adapter = adapter
            bottomSheetDialog!!.setContentView(view)
            bottomSheetDialog!!.show()
            bottomSheetDialog!!.setOnDismissListener { bottomSheetDialog = null }
        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    /**
     * Each squad member except the local user becomes a single-chat entry; a member with no images
     * gets an empty image.
     */
    private fun convertListToChatList(squadDTO:SquadDTO):ArrayList<ChatDTO>{
        val newList=ArrayList<ChatDTO>()
        try {
            var chatDTO= ChatDTO()
            for(userDTO in squadDTO.userList){
                chatDTO= ChatDTO()
                chatDTO.fromId=userDTO.id
                chatDTO.fromName=userDTO.firstName
                chatDTO.fromImage=userDTO.imageList.firstOrNull()?.image.orEmpty()
                chatDTO.type="single"
                chatDTO.user=userDTO
                if(userDTO.id!= appSession!!.user!!.id) {
                    newList.add(chatDTO)
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }

        return newList
    }

    /**
     * Opens a nested SingleChat of type "user" for the member. This fragment is set as its target
     * with request code 9090, so the child's onDestroy reports RESULT_OK back to onActivityResult
     * here.
     */
    private fun gotoSingleChat(chatDto: ChatDTO) {
        fragment = SingleChat()
        bundle = Bundle()
        bundle!!.putString("json_data", Gson().toJson(chatDto)!!)
        bundle!!.putString("type","user")
        fragment!!.arguments = bundle
        // The current fragment stays in place underneath, because addFragmentWithoutRemove adds
        // the new one on top.
        fragment!!.setTargetFragment(this, 9090)
        addFragmentWithoutRemove(R.id.container, fragment!!,"SingleChat")
    }

    /**
     * Opens the member's profile with type "other" and the same 9090 target request code.
     */
    private fun gotoProfile(userDTO: UserDTO) {
        bundle = Bundle()
        fragment = UserProfile()
        bundle!!.putString("json_data", Gson().toJson(userDTO)!!)
        bundle!!.putString("type","other")
        fragment!!.arguments = bundle
        fragment!!.setTargetFragment(this, 9090)
        addFragmentWithoutRemove(R.id.container, fragment!!,"UserProfile")
    }

    /**
     * Teardown is skipped when the fragment is no longer attached to an activity.
     */
    override fun onDestroy() {
        super.onDestroy()

        if(activity==null)return

        try {
            chatFromId=""
            isChatMessageMinimise=false
            // Tells the target fragment that this screen has closed, passing RESULT_OK and an
            // empty Intent.
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            }
            // Stops every running upload and download and unregisters the adapter's upload
            // receiver.
            UploadService.stopAllUploads()
            stopAllDownloads()
            if(mAdapter!=null&&mAdapter!!.uploadReceiver!=null&&context!=null) {
                mAdapter!!.uploadReceiver!!.unregister(context)
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Cancels every download task held by the adapter, with interruption, and then empties the
     * map. An adapter that was never created throws, and the exception is caught.
     */
    private fun stopAllDownloads(){
        try {
            if (mAdapter!!.downloadProgressHolders.isEmpty()) return

            for (key in mAdapter!!.downloadProgressHolders.keys) {
                mAdapter!!.downloadProgressHolders[key]!!.cancel(true)
            }
            mAdapter!!.downloadProgressHolders.clear()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    override fun onDestroyView() {
        try {
            hideToast()
            chatFromId=""
            isChatMessageMinimise=false
            super.onDestroyView()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Selected rows are removed from mMessages at once, and their ids are deleted from storage on
     * an io thread. The screen is refreshed only when at least one row was deleted.
     */
    private fun deleteMessage() {
        try {
            // The array has one slot per selected row. A row that is no longer in mMessages leaves
            // its slot null.
            val ids = arrayOfNulls<Long>(selectedList.size)
            for (index in 0 until selectedList.size ) {
                if(mMessages.contains(selectedList[index])) {
                    ids[index] = selectedList[index].id
                    mMessages.remove(selectedList[index])
                }
            }

            Observable.create(ObservableOnSubscribe<Int> { emitter ->
                emitter.onNext(chatViewModel!!.deleteChatMessages(ids))
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<Int> {
                        override fun accept(deletedCount: Int) {
                            // With nothing deleted, the selection and the header stay as they
                            // were.
                            if (deletedCount < 1) {
                                return
                            }
                            isChatDelete = true
                            selectedList.clear()
                            setHeader2()
                            mAdapter!!.selectedList=selectedList

                            // drop a time log that directly follows another time log
                            var i = 0
                            // When a deletion leaves two separators next to each other, the
                            // earlier one is removed and the loop re-checks the same index. For
                            // example, [Yesterday, Today, message] becomes [Today, message].
                            while (i < mMessages.size) {
                                if(i>=1&&mMessages[i].type==MessageDB.TYPE_TIME_LOG&&mMessages[i-1].type==MessageDB.TYPE_TIME_LOG){
                                    mMessages.removeAt(i-1)
                                    continue
                                }
                                i++
                            }

                            // A separator left at the end has no message under it and is removed.
                            // For example, [message, Today] becomes [message].
                            if(mMessages.size>=1&&mMessages[mMessages.size-1].type==MessageDB.TYPE_TIME_LOG){
                                mMessages.removeAt(mMessages.size-1)
                            }

                            mAdapter!!.notifyDataSetChanged()
                        }
                    })


        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Builds an edit field that accepts content committed by the keyboard. A null or empty type
     * list becomes an empty array, and onCommitContent then accepts nothing.
     */
    private fun createEditTextWithContentMimeTypes(propertyContentMimeTypes: Array<String>?): EditText {

        // The array is copied, so later changes to the caller's array do not affect this field.
        val contentMimeTypes: Array<String> = if (propertyContentMimeTypes != null && propertyContentMimeTypes.isNotEmpty()) {
            propertyContentMimeTypes.copyOf()

        } else {
            arrayOf()
        }

        val editText = object : AppCompatEditText(activity!!) {

            override fun onCreateInputConnection(editorInfo: EditorInfo): InputConnection? {
                try {
                    val ic = super.onCreateInputConnection(editorInfo)
                    // On Android 7.1 and later, a committed item carrying the read-grant flag
                    // needs its permission requested first. If that fails, the commit is refused.
                    return InputConnectionCompat.createWrapper(ic!!, editorInfo, InputConnectionCompat.OnCommitContentListener { inputContentInfo, flags, opts ->

                        if (BuildCompat.isAtLeastNMR1() && (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                            try {
                                inputContentInfo.requestPermission()
                            } catch (e: Exception) {
                                return@OnCommitContentListener false
                            }

                        }
                        val supported = inputContentInfo.description.hasMimeType("image/*")

                        if (supported) {
                            onCommitContent(inputContentInfo, flags, contentMimeTypes)
                        }
                        supported
                    })
                }catch (e:Exception){
                    e.printStackTrace()
                }

                return null
            }
        }

        return editText
    }

    /**
     * Names the read-grant flag and prints any other bits in hex. Read-grant plus other bits 0x4
     * gives "INPUT_CONTENT_GRANT_READ_URI_PERMISSION | 0x4", and zero gives "".
     */
    private fun flagsToString(inputFlags: Int): String {
        var flags = inputFlags
        val res = ArrayList<String>()
        if ((InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION and flags) != 0) {
            res.add("INPUT_CONTENT_GRANT_READ_URI_PERMISSION")
            flags = flags xor InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION
        }
        if (flags != 0) {
            res.add("0x" + Integer.toHexString(flags))
        }
        return TextUtils.join(" | ", res)
    }

    /**
     * Releases the permission held for the previous committed item. mCurrentInputContentInfo is
     * cleared even if the release throws. The new item is handled only if it matches one of
     * contentMimeTypes.
     */
    internal fun onCommitContent(inputContentInfo: InputContentInfoCompat, flags: Int,
                                 contentMimeTypes: Array<String>): Boolean {
        try {
            if (mCurrentInputContentInfo != null) {
                mCurrentInputContentInfo!!.releasePermission()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }finally {
            mCurrentInputContentInfo = null
        }
        var supported = false
        for (mimeType in contentMimeTypes) {
            if (inputContentInfo.description.hasMimeType(mimeType)) {
                supported = true
                break
            }
        }
        var result = false
        if (supported) {
            result = onCommitContentInternal(inputContentInfo, flags)
        }

        return result
    }

    /**
     * Requests read permission again when the flag is set, and returns false if that fails. A link
     * URI is sent as a GIF using its string form.
     */
    private fun onCommitContentInternal(inputContentInfo: InputContentInfoCompat,
                                        flags: Int): Boolean {

        if (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0) {
            try {
                inputContentInfo.requestPermission()
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

        }

        // Without a link URI nothing is sent, yet the item is still kept and true is returned.
        if(inputContentInfo.linkUri!=null) {
            val picturePath = inputContentInfo.linkUri!!.toString()
            sendUploadImage(picturePath,Constants.MESSAGE_TYPE_GIF)

        }
        // The item and flags are kept so that the next commit can release this item's permission.
        mCurrentInputContentInfo = inputContentInfo
        mCurrentFlags = flags
        return true
    }

    /**
     * Arranges up to four member images in the squad header. Only members with isMyMember "no" are
     * counted and shown, and each of them needs at least one image, since imageList[0] is read.
     */
    private fun setSquadImages(squadDTO: SquadDTO){
        try {
            val imageURl=  appSession!!.urls!!.userImage

            var size=0
            // A zero height with weight 0 collapses a cell. layoutParams2 gives the cells weight 1
            // so they share the height equally.
            val layoutParams =LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0 )

            val layoutParams2 =
                    LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            0,
                            1f )

            ivImage1.layoutParams=layoutParams2
            ivImage2.layoutParams=layoutParams2
            ivImage3.layoutParams=layoutParams2
            ivRLMore.layoutParams=layoutParams2

            // The count drives the layout: 2 fills ivImage1 and ivImage3, 3 fills ivImage1,
            // ivImage3 and ivImage4, and any other count fills ivImage1 to ivImage4 in order.
            for (userDTO in squadDTO.userList) {
                if(userDTO.isMyMember=="no"){
                    size+=1
                }
            }

            when(size){
                 // The checks go from the highest slot to the lowest, so incrementing position
                 // cannot fire a later check for the same member. The first member goes to
                 // ivImage1 and the second to ivImage3, then ivImage2 and ivRLMore collapse.
                 2 -> {
                     var position=0
                     for (userDTO in squadDTO.userList) {
                         if(userDTO.isMyMember=="no"){
                           if(position==1){
                               setSingleImage(ivImage3,imageURl+userDTO.imageList[0].image)
                               position++
                           }

                            if(position==0){
                                setSingleImage(ivImage1,imageURl+userDTO.imageList[0].image)
                                position++
                            }
                         }
                     }
                     layoutParams.weight=0f
                     ivImage2.layoutParams=layoutParams
                     ivRLMore.layoutParams=layoutParams

                }
                // Three members fill ivImage1, ivImage3 and ivImage4 in that order, and only
                // ivImage2 collapses.
                3 -> {
                    var position=0
                    for (userDTO in squadDTO.userList) {
                        if(userDTO.isMyMember=="no"){
                            if(position==2){
                                setSingleImage(ivImage4,imageURl+userDTO.imageList[0].image)
                                position++
                            }
                            if(position==1){
                                setSingleImage(ivImage3,imageURl+userDTO.imageList[0].image)
                                position++
                            }

                            if(position==0){
                                setSingleImage(ivImage1,imageURl+userDTO.imageList[0].image)
                                position++
                            }
                        }
                    }
                    layoutParams.weight=0f
                    ivImage2.layoutParams=layoutParams
                }
                // Four members fill ivImage1 to ivImage4 in order. The else branch below does the
                // same for any other count, filling at most four cells.
                4 -> {
                    var position=0
                    for (userDTO in squadDTO.userList) {
                        if(userDTO.isMyMember=="no"){

                            if(position==3){
                                setSingleImage(ivImage4,imageURl+userDTO.imageList[0].image)
                                position++
                            }

                            if(position==2){
                                setSingleImage(ivImage3,imageURl+userDTO.imageList[0].image)
                                position++
                            }

                            if(position==1){
                                setSingleImage(ivImage2,imageURl+userDTO.imageList[0].image)
                                position++
                            }

                            if(position==0){
                                setSingleImage(ivImage1,imageURl+userDTO.imageList[0].image)
                                position++
                            }
                        }
                    }
                }
                 else -> {

                     var position=0
                     for (userDTO in squadDTO.userList) {
                         if(userDTO.isMyMember=="no"){
                             if(position==3){
                                 setSingleImage(ivImage4,imageURl+userDTO.imageList[0].image)
                                 position++
                             }

                              if(position==2){
                                  setSingleImage(ivImage3,imageURl+userDTO.imageList[0].image)
                                  position++
                              }

                             if(position==1){
                                 setSingleImage(ivImage2,imageURl+userDTO.imageList[0].image)
                                 position++
                             }
                             if(position==0){
                                 setSingleImage(ivImage1,imageURl+userDTO.imageList[0].image)
                                 position++
                             }
                         }
                     }

                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    /**
     * Loads one member image with 16-pixel rounded corners, resized to the view's current size,
     * showing the default profile image while loading and on error.
     */
    private fun setSingleImage(ivImage:ImageView,imageURl:String){
        try {
            Glide.with(activity!!)
                    .load(imageURl)
                    .apply(bitmapTransform(RoundedCorners(16)))
                    .override(ivImage.width,ivImage.height)
                    .error(R.drawable.img_profile_default)
                    .placeholder(R.drawable.img_profile_default)
                    .into(ivImage)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * The progress and message callbacks of this view interface do nothing here. Progress is shown
     * through dialogProgress instead.
     */
    override fun showProgress() {

    }

    override fun showMessage(title: String, message: String, image: Int) {
    }

    override fun showError(title: String, message: String, image: Int, action: String) {

    }
}
