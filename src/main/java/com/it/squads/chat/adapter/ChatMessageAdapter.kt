/*
 * Shows a chat conversation in a RecyclerView and tracks upload and download state for each image
 * row. The view type of each row comes straight from MessageDB.type and picks the layout. Binding
 * fills the text, sender label, time, image and status icon, and then clicks the icon itself for
 * rows still waiting to transfer. Uploads and downloads write their state to the MessageDB entry
 * in mMessages and to the message DAO through small RxJava subscribe, next and error classes: the
 * DAO write runs on the io scheduler and the row count it returns is handled on the main thread.
 * Uploads are tracked by upload id in uploadProgressHolders, and downloads run as AsyncTasks held
 * in downloadProgressHolders under the adapter position.
 */
package com.it.squads.chat.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.text.Spannable
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.chat.ChatActivity
import com.it.squads.chat.database.BaseDB
import com.it.squads.chat.database.ChatViewModel
import com.it.squads.chat.database.entity.MessageDB
import com.it.squads.chat.upload.MultipartUploadRequest
import com.it.squads.chat.upload.RateTextCircularProgressBar
import com.it.squads.chat.upload.UploadNotificationConfig
import com.it.squads.chat.upload.UploadService
import com.it.squads.chat.upload.UploadServiceBroadcastReceiver
import com.it.squads.chat.utils.Constants
import com.it.squads.chat.utils.OnClickListenerAppChat
import com.it.squads.chat.utils.OnLongClickListenerApp
import com.it.squads.util.AppController
import com.it.squads.util.AppSession
import com.it.squads.util.DateUtilsApp
import com.it.squads.util.Utilities

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.socket.client.Socket

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ChatMessageAdapter(
    val context: Context,
    val mMessages: List<MessageDB>,
    private val onClickCallback: OnClickListenerAppChat.OnClickCallback,
    private val onLongClickCallback: OnLongClickListenerApp.OnLongClickCallback,
    val chatViewModel: ChatViewModel

) : RecyclerView.Adapter<ChatMessageAdapter.ViewHolder>() {

    /**
     * Stays null until isSocketConnected copies the socket held by the application's
     * AppController; once set, it is reused without being fetched again.
     */
    private var mSocket: Socket? = null

    /**
     * Sent as the custom user agent on every multipart upload started by attemptUploadImage.
     */
    private val USER_AGENT = "UploadServiceDemo/1.0.5"

    /**
     * Messages the user has selected. Binding checks membership with contains, so MessageDB
     * equality decides which rows are highlighted.
     */
    var selectedList: ArrayList<MessageDB> = ArrayList()
    /**
     * Used by the download task to create the destination file under the receive folder.
     */
    private var utilities: Utilities = Utilities.getInstance(context)

    /**
     * Empty until setChatType is called. It is compared with CHAT_TYPE_GROUP to decide whether
     * sender names show, compared with "user" to hide note rows, and sent as PN_USER_TYPE in the
     * upload metadata. While it is empty, none of those branches match.
     */
    private var chatType = ""

    /**
     * A value of "my_match" (any case) forces the sender label to show on every row. The value is
     * also sent as PN_SQUAD_TYPE by attemptSendImage.
     */
    private var squadType = ""

    /**
     * Nullable. Every database callback below fetches BaseDB again if this is null before it calls
     * messageDAO.
     */
    var dbHelper: BaseDB? = BaseDB.getInstance(context)
    /**
     * Supplies urls.chatImage, the base that remote image names are appended to, and the
     * docTypeChat list used by checkDocFormat.
     */
    private var appSession: AppSession? = AppSession.getInstance(context)

    /**
     * The value is read at bind time, so rows that are already bound keep their old labels until
     * they are bound again.
     */
    fun setChatType(chatType: String) {
        this.chatType = chatType
    }

    fun setChatSquadType(squadType: String) {
        this.squadType = squadType
    }

    /**
     * Each view is looked up as nullable because the text, image, log and note layouts contain
     * different views. Each setter returns early when its view is missing, so this one holder
     * class serves every layout.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Gives code that only holds a holder access to the adapter that owns it.
         */
        val adapter: ChatMessageAdapter get() = this@ChatMessageAdapter

        private val llItem: LinearLayout? = itemView.findViewById(R.id.llItem)
        private val tvMsg: TextView? = itemView.findViewById(R.id.tv_msg)
        private val tvTime: TextView? = itemView.findViewById(R.id.tv_time)
        private val tvName: TextView? = itemView.findViewById(R.id.tv_name)
        private val flItem: FrameLayout? = itemView.findViewById(R.id.fl_item)
        private val rateProgressBar: RateTextCircularProgressBar? =
            itemView.findViewById(R.id.rate_progress_bar)
        private val ivSelect: ImageView? = itemView.findViewById(R.id.iv_select)

        /**
         * Public because onBindViewHolder calls performClick on it to start pending transfers.
         */
        val ivDownload: ImageView? = itemView.findViewById(R.id.msg_img_download)
        private val ivImage: ImageView? = itemView.findViewById(R.id.msg_img)


        /**
         * Shades iv_select gray while the message is in selectedList and resets it to color 0,
         * which is fully transparent, otherwise.
         */
        fun setSelectionToggle(position: Int, message: MessageDB) {

            if (ivSelect == null) return

            if (selectedList.contains(message)) {
                ivSelect.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.gray_line_light2
                    )
                )
            } else {
                ivSelect.setBackgroundColor(0)
            }
        }


        /**
         * Shows the message text, connects the tap and long-press callbacks, and sets the sender
         * label. Date-separator rows get localized, uppercased "Today" and "Yesterday" words;
         * every other text is shown as stored.
         */
        fun setMessage(position: Int, message: MessageDB) {

            if (tvMsg == null) {
                return
            }
            var msg: String? = message.message
            // type 4 is the date separator row
            if (message.type == MessageDB.TYPE_TIME_LOG) {

                // String?.equals with ignoreCase accepts a null receiver and returns false for it.
                // A null message therefore skips both branches and shows empty text.
                if (msg.equals("Today", true)) {
                    msg = context.resources.getString(R.string.today).toUpperCase()
                } else if (msg.equals("Yesterday", true)) {
                    msg = context.resources.getString(R.string.yesterday).toUpperCase()
                }
            }

            // For example, a time-log row stored as "yesterday" shows the uppercased
            // R.string.yesterday text, while a stored "Monday" is shown unchanged.
            tvMsg.text = msg

            // The listener captures the position at bind time and passes an empty type string,
            // whereas image taps in setMessageImage pass the message type.
            tvMsg.setOnClickListener(
                OnClickListenerAppChat(
                    position,
                    onClickCallback,
                    ""

                )
            )
            tvMsg.setOnLongClickListener(
                OnLongClickListenerApp(
                    position,
                    onLongClickCallback
                )
            )

            // This check comes after the listeners, so layouts without a name label still get tap
            // handling.
            if (tvName == null) {
                return
            }

            // The my_match check comes first. It shows a label on every row: the sender's name for
            // others and the "you" string for the user's own messages. In group chats only other
            // people's messages are labelled, and in every other chat the label is hidden.
            if (squadType.equals("my_match", true)) {
                tvName.visibility = View.VISIBLE
                if (message.userType == Constants.USER_TYPE_OTHER) {
                    tvName.text = message.fromName
                } else {
                    tvName.text = context.resources.getString(R.string.you)
                }
            } else if (chatType == Constants.CHAT_TYPE_GROUP) {
                if (message.userType == Constants.USER_TYPE_OTHER) {
                    tvName.visibility = View.VISIBLE
                    tvName.text = message.fromName
                } else {
                    tvName.visibility = View.GONE
                }
            } else {
                tvName.visibility = View.GONE
            }

        }

        /**
         * Empty time strings are shown as they are; only a missing tv_time view skips the call.
         */
        fun setTime(time: String) {
            if (tvTime == null) {
                return
            }

            tvTime.text = time
        }

        /**
         * Connects the whole item frame to the same tap and long-press callbacks as the text,
         * using the position at bind time.
         */
        fun setItemClick(position: Int) {

            if (flItem == null) {
                return
            }

            flItem.setOnClickListener(
                OnClickListenerAppChat(
                    position,
                    onClickCallback,
                    ""

                )
            )
            flItem.setOnLongClickListener(
                OnLongClickListenerApp(
                    position,
                    onLongClickCallback
                )
            )
        }

        /**
         * Finds the first case-insensitive match of string in the view's current text and styles
         * that range with ClickableLinkSpan. If there is no match, indexOf gives -1 and setSpan
         * throws; the catch logs this and leaves the text unstyled. The same happens when the text
         * is not a Spannable.
         */
        fun setClickableLink(string: String, textView: TextView) {
            try {
                textView.movementMethod = LinkMovementMethod.getInstance()
                var mString: String = textView.text.toString()

                mString = mString.toLowerCase()
                val matchString = string.toLowerCase()

                val index: Int = mString.indexOf(matchString)
                // For example, text "See Terms here" with string "terms" gives index 4 and end
                // index 9.
                val charIndex = index + string.length
                textView.text.apply {
                    (this as Spannable).setSpan(
                        ClickableLinkSpan(
                            this@ViewHolder,
                            ContextCompat.getColor(context, R.color.detail_font),
                            false
                        ), index, charIndex, 0
                    )

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Only rows whose messageType is an image type get an image source, chosen in this order:
         * GIF rows load fileName directly (as an animated GIF only when the name ends in .gif);
         * otherwise an existing local filePath is used; otherwise the server base plus fileName;
         * otherwise the image is cleared. Every row gets the long-press listener and the sender
         * label. Only OutOfMemoryError is caught here, so other exceptions propagate to
         * onBindViewHolder's catch.
         */
        fun setMessageImage(position: Int) {

            if (ivImage == null) {
                return
            }

            try {
                if (Constants.MESSAGE_TYPE_IMAGE_TYPES.contains(mMessages[position].messageType)) {
                    val path: String? = mMessages[position].filePath
                    val url: String? = mMessages[position].fileName

                    // Image taps pass the message type so the shared callback can tell them apart
                    // from text taps, which pass an empty string.
                    ivImage.setOnClickListener(
                        OnClickListenerAppChat(
                            position,
                            onClickCallback,
                            mMessages[position].messageType
                        )
                    )
                    // Glide is tied to the image view's own context for this request.
                    val context = ivImage.context
                    if (mMessages[position].messageType == Constants.MESSAGE_TYPE_GIF) {
                        // GIF rows must have a fileName; a null one throws here and the exception
                        // is caught by onBindViewHolder.
                        if (url!!.endsWith(".gif")) {

                            Glide.with(context)
                                .asGif()
                                .load(url)
                                .override(ivImage.width, ivImage.height)
                                .centerCrop()
                                .into(ivImage)
                        } else {
                            Glide.with(context)
                                .load(url)
                                .override(ivImage.width, ivImage.height)
                                .centerCrop()
                                .into(ivImage)
                        }
                    } else if (!path.isNullOrEmpty()) {
                        // A path that no longer points to an existing file shows the placeholder
                        // instead of attempting a load.
                        if (File(path).isFile) {
                            Glide.with(context)
                                .load(File(path))
                                .error(R.drawable.default_square)
                                .override(ivImage.width, ivImage.height)
                                .centerCrop()
                                .into(ivImage)
                        } else {
                            ivImage.setImageResource(R.drawable.default_square);
                        }
                    } else if (!url.isNullOrEmpty()) {
                        // The remote address is the session's chatImage base with the stored file
                        // name appended, with no separator added between them.
                        Glide.with(context)
                            .load(appSession!!.urls!!.chatImage + url)
                            .override(ivImage.width, ivImage.height)
                            .centerCrop()
                            .into(ivImage)
                    } else {
                        ivImage.setImageResource(0)
                    }
                }

                val message = mMessages[position]

                ivImage.setOnLongClickListener(
                    OnLongClickListenerApp(
                        position,
                        onLongClickCallback
                    )
                )

                // setMessage returns before its name logic when the layout has no tv_msg, so image
                // rows get their sender label here, using the same rules.
                if (tvName == null) {
                    return
                }

                if (squadType.equals("my_match", true)) {
                    tvName.visibility = View.VISIBLE
                    if (message.userType == Constants.USER_TYPE_OTHER) {
                        tvName.text = message.fromName
                    } else {
                        tvName.text = this@ChatMessageAdapter.context.resources.getString(R.string.you)
                    }
                } else if (chatType == Constants.CHAT_TYPE_GROUP) {
                    if (message.userType == Constants.USER_TYPE_OTHER) {
                        tvName.visibility = View.VISIBLE
                        tvName.text = message.fromName
                    } else {
                        tvName.visibility = View.GONE
                    }
                } else {
                    tvName.visibility = View.GONE
                }
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }

        }

        /**
         * Turns a transfer status into the visibility of the progress ring and of the centre icon
         * and picks that icon. The method needs the image, the ring and the icon views, so text
         * layouts without them skip it. An empty status, or one not listed below, leaves the views
         * as they were last set, which on a recycled holder may belong to a previous row.
         */
        fun setStatus(status: String, type: String = "") {

            if (ivImage == null) {
                return
            }

            if (rateProgressBar == null) {
                return
            }
            if (ivDownload == null) {
                return
            }

            if (status.isEmpty()) {
                return
            }

            @Suppress("NON_EXHAUSTIVE_WHEN")
            when (status) {

                // Waiting, failed and canceled uploads all show the upload icon without a ring, so
                // the user can start them again.
                Constants.STATUS_WAIT_FOR_UPLOADING -> {
                    rateProgressBar.visibility = View.GONE
                    ivDownload.visibility = View.VISIBLE
                    ivDownload.setImageResource(R.drawable.image_upload_normal)
                }

                // While a transfer is running, the ring and the cross icon both show; downloading
                // uses the same look.
                Constants.STATUS_START_UPLOADING -> {
                    rateProgressBar.visibility = View.VISIBLE
                    ivDownload.visibility = View.VISIBLE
                    ivDownload.setImageResource(R.drawable.broadcast_cross)
                }

                Constants.STATUS_SENDING_FAILED, Constants.STATUS_UPLOADING_CANCELED -> {
                    rateProgressBar.visibility = View.GONE
                    ivDownload.visibility = View.VISIBLE
                    ivDownload.setImageResource(R.drawable.image_upload_normal)
                }

                // A finished upload hides both views. The icon is still reset so a later status
                // that shows the icon starts from the upload image.
                Constants.STATUS_UPLOADED -> {
                    rateProgressBar.visibility = View.GONE
                    ivDownload.visibility = View.GONE
                    ivDownload.setImageResource(R.drawable.image_upload_normal)
                }

                Constants.STATUS_DOWNLOADING -> {
                    rateProgressBar.visibility = View.VISIBLE
                    ivDownload.visibility = View.VISIBLE
                    ivDownload.setImageResource(R.drawable.broadcast_cross)
                }

                Constants.STATUS_DOWNLOADED -> {
                    rateProgressBar.visibility = View.GONE
                    ivDownload.visibility = View.GONE
                }

                // The download icon comes back only for message types that are neither text nor
                // one of the image types. Calls for the user's own rows pass the empty default,
                // which is compared like any other value.
                Constants.STATUS_DOWNLOAD_FAILED -> {
                    rateProgressBar.visibility = View.GONE
                    ivDownload.visibility = View.GONE

                    if (type != Constants.MESSAGE_TYPE_TEXT &&
                        !Constants.MESSAGE_TYPE_IMAGE_TYPES
                            .contains(type)
                    ) {
                        ivDownload.visibility = View.VISIBLE
                    }

                    ivDownload.setImageResource(R.drawable.image_download_normal)
                }
                Constants.STATUS_WAIT_FOR_DOWNLOAD -> {
                    rateProgressBar.visibility = View.GONE
                    ivDownload.visibility = View.GONE

                    if (type != Constants.MESSAGE_TYPE_TEXT &&
                        !Constants.MESSAGE_TYPE_IMAGE_TYPES
                            .contains(type)
                    ) {
                        ivDownload.visibility = View.VISIBLE
                    }
                    ivDownload.setImageResource(R.drawable.image_download_normal)
                }
                // Handled the same way as a failed download: the ring is hidden, and the icon is
                // shown only for types that are neither text nor image.
                Constants.STATUS_DOWNLOADING_CANCELED -> {
                    rateProgressBar.visibility = View.GONE
                    ivDownload.visibility = View.GONE
                    if (type != Constants.MESSAGE_TYPE_TEXT &&
                        !Constants.MESSAGE_TYPE_IMAGE_TYPES
                            .contains(type)
                    ) {
                        ivDownload.visibility = View.VISIBLE
                    }
                    ivDownload.setImageResource(R.drawable.image_download_normal)
                }

                // A sent message shows neither the ring nor the icon, and the icon image is left
                // unchanged.
                Constants.STATUS_SENT -> {
                    rateProgressBar.visibility = View.GONE
                    ivDownload.visibility = View.GONE
                }

            }

        }

        /**
         * Connects the centre icon to CentreClickListener with this holder, the position at bind
         * time, and the holder argument; when called from onBindViewHolder both holders are the
         * same object.
         */
        fun setCentreClick(viewHolder: ViewHolder, position: Int) {
            if (ivDownload == null) {
                return
            }

            ivDownload.setOnClickListener(
                CentreClickListener(
                    this,
                    position,
                    viewHolder
                )
            )

        }

        /**
         * Passes the value straight to the ring; no range check is done here.
         */
        fun setProgress(progress: Int) {

            if (rateProgressBar == null) {
                return
            }

            rateProgressBar.setProgress(progress)
        }

        /**
         * Cancellation runs on the io scheduler through CancelUploadSubscribe, and its DAO row
         * count is handled on the main thread by CancelUploadNext, which refreshes the row.
         */
        fun onCancelUploadClick(position: Int) {
            Observable.create(CancelUploadSubscribe(this, position))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = CancelUploadError(),
                    onNext = CancelUploadNext(
                        this,
                        position
                    )
                )

        }

        /**
         * The task is looked up by the adapter position key used by attemptDownloadImage. Nothing
         * happens if there is no task or it has already finished. cancel(true) can interrupt the
         * running download, after which the task's onCancelled also records the cancelled status
         * for its row.
         */
        fun onCancelDownloadingClick(position: Int) {


            if (downloadProgressHolders[position.toString()] == null) return

            if (downloadProgressHolders[position.toString()]!!.status == AsyncTask.Status.FINISHED) return

            downloadProgressHolders[position.toString()]!!.cancel(true)
            Observable.create(CancelDownloadSubscribe(this, position))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = CancelDownloadError(),
                    onNext = CancelDownloadNext(
                        this,
                        position
                    )
                )
        }

    }

    /**
     * Maps each MessageDB view type to a layout; GIF rows reuse the image layouts. A type not
     * listed leaves layoutId at -1, which inflate cannot resolve.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        uploadReceiver.register(context)
        var layoutId = -1
        when (viewType) {
            MessageDB.TYPE_MESSAGE_RIGHT -> run { layoutId = R.layout.chat_message_text_right }
            MessageDB.TYPE_IMAGE_RIGHT -> run { layoutId = R.layout.chat_message_image_right }
            MessageDB.TYPE_MESSAGE_LEFT -> run { layoutId = R.layout.chat_message_text_left }
            MessageDB.TYPE_IMAGE_LEFT -> run { layoutId = R.layout.chat_message_image_left }
            MessageDB.TYPE_LOAD_EARLIER -> run { layoutId = R.layout.chat_message_item_load_earier }
            MessageDB.TYPE_TIME_LOG -> run { layoutId = R.layout.chat_message_item_log }
            MessageDB.TYPE_GIF_RIGHT -> run { layoutId = R.layout.chat_message_image_right }
            MessageDB.TYPE_GIF_LEFT -> run { layoutId = R.layout.chat_message_image_left }
            MessageDB.TYPE_NOTE -> {
                layoutId = R.layout.chat_message_static
            }
        }


        val itemView = LayoutInflater.from(parent.context)
            .inflate(layoutId, parent, false)

        return ViewHolder(itemView)
    }


    /**
     * Binding order matters. The text, time, clicks and image come first, then the status icon,
     * then the centre-click listener that the automatic click below relies on, and finally the
     * selection highlight.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        try {

            val message: MessageDB = mMessages[position]

            // Note rows are hidden only when chatType is exactly "user".
            if (message.type == MessageDB.TYPE_NOTE
                && chatType == "user"
            ) {

                viewHolder.itemView.visibility = View.GONE
            } else {

                viewHolder.setMessage(position, message)
                // Shows the message's dateTime as formatted by DateUtilsApp.getUpdateTime.
                viewHolder.setTime(DateUtilsApp.getUpdateTime(message.dateTime))
                viewHolder.setItemClick(position)

                viewHolder.setMessageImage(position)


                // The user's own rows get no type, so setStatus compares the empty default with
                // the text and image types; rows from others pass their real messageType.
                if (message.userType == Constants.USER_TYPE_ME) {


                    viewHolder.setStatus(message.status)

                } else {
                    viewHolder.setStatus(message.status, message.messageType)

                }

                viewHolder.setCentreClick(viewHolder, position)

                // Rows that are still waiting or failed to download are clicked on the user's
                // behalf, so the pending transfer starts as soon as the row is bound. The click
                // result is never null, so the elvis return only fires when the layout has no
                // centre icon, and that also skips the selection highlight below.
                if (message.status == Constants.STATUS_WAIT_FOR_UPLOADING
                    || message.status == Constants.STATUS_WAIT_FOR_DOWNLOAD
                    || message.status == Constants.STATUS_DOWNLOAD_FAILED
                ) {
                    viewHolder.ivDownload?.performClick() ?: return
                }


                if (message.status == Constants.STATUS_WAIT_FOR_UPLOADING) {
                    viewHolder.ivDownload?.performClick() ?: return
                }


                // Selection shows in two places: iv_select turns gray and the whole item gets a
                // blue transparent background. Unselected rows are reset to transparent, which
                // clears the highlight on recycled holders.
                viewHolder.setSelectionToggle(position, message)

                if (selectedList.contains(message)) {
                    viewHolder.itemView
                        .setBackgroundColor(
                            ContextCompat.getColor(
                                context,
                                R.color.blue_transparent
                            )
                        )

                } else {
                    viewHolder.itemView
                        .setBackgroundColor(
                            ContextCompat.getColor(
                                context,
                                R.color.transparent
                            )
                        )
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        }


    }

    override fun getItemCount(): Int {
        return mMessages.size
    }

    /**
     * The stored type is returned unchanged, so every value that can appear in MessageDB.type
     * needs a branch in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return mMessages[position].type

    }

    /**
     * Only restyles the matched range: the text gets spanColor with a transparent background, and
     * it is underlined only when mIsClickable is true. onClick is empty, so tapping the span does
     * nothing beyond what LinkMovementMethod itself does.
     */
    protected class ClickableLinkSpan(
        private val holder: ViewHolder,
        private val spanColor: Int,
        private val mIsClickable: Boolean
    ) : ClickableSpan() {

        override fun onClick(widget: View) {
        }

        /*
        * override updateDrawState to avoid text color change.
        * */
        override fun updateDrawState(ds: TextPaint) {
            ds.color = spanColor
            ds.bgColor = Color.TRANSPARENT
            ds.isUnderlineText = mIsClickable
        }
    }

    inner class PreExecuteSubscribe(var asyncTask: TaskForDownloadImage) :
        ObservableOnSubscribe<Int> {
        override fun subscribe(emitter: ObservableEmitter<Int>) {
        }
    }

    inner class PreExecuteNext(var asyncTask: TaskForDownloadImage) : (Int) -> Unit {
        override fun invoke(t: Int) {
        }
    }

    inner class PreExecuteError : (Throwable) -> Unit {
        override fun invoke(t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Created by onPostExecute only after containsRowPosition has found the row. It marks the row
     * as failed with progress "0" in memory, then writes the same values through the DAO on the io
     * scheduler and emits the updated row count.
     */
    inner class FailedSubscribe(var asyncTask: TaskForDownloadImage) :
        ObservableOnSubscribe<Int> {
        override fun subscribe(emitter: ObservableEmitter<Int>) {

            val position = containsRowPosition(asyncTask.rowId)

            mMessages[containsRowPosition(asyncTask.rowId)].status =
                Constants.STATUS_DOWNLOAD_FAILED
            mMessages[containsRowPosition(asyncTask.rowId)].progress = "0"


            if (position < 0) return

            if (dbHelper == null) {
                dbHelper = BaseDB.getInstance(context)
            }
            // The DAO result is the number of rows changed; FailedNext treats 1 or more as
            // success.
            emitter.onNext(
                dbHelper!!.messageDAO()
                    .updateDownloadStatus(
                        mMessages[position].id.toString(),
                        mMessages[position].progress,
                        Constants.STATUS_DOWNLOAD_FAILED
                    )
            )
        }
    }

    /**
     * Runs on the main thread; a count of 0 means no database row matched the id and shows a
     * toast.
     */
    inner class FailedNext(var asyncTask: TaskForDownloadImage) :
        (Int) -> Unit {
        override fun invoke(t: Int) {

            if (t >= 1) {

            } else {
                showToast("Download failed, error occurred")
            }
        }
    }

    inner class FailedError : (Throwable) -> Unit {
        override fun invoke(t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Same sequence as FailedSubscribe but records STATUS_DOWNLOADING_CANCELED. It is created by
     * onCancelled when the row still exists.
     */
    inner class CancelledSubscribe(var asyncTask: TaskForDownloadImage) :
        ObservableOnSubscribe<Int> {
        override fun subscribe(emitter: ObservableEmitter<Int>) {

            val position = containsRowPosition(asyncTask.rowId)

            mMessages[containsRowPosition(asyncTask.rowId)].status =
                Constants.STATUS_DOWNLOADING_CANCELED
            mMessages[containsRowPosition(asyncTask.rowId)].progress = "0"


            if (position < 0) return

            if (dbHelper == null) {
                dbHelper = BaseDB.getInstance(context)
            }

            emitter.onNext(
                dbHelper!!.messageDAO()
                    .updateDownloadStatus(
                        mMessages[position].id.toString(),
                        mMessages[position].progress,
                        Constants.STATUS_DOWNLOADING_CANCELED
                    )
            )
        }
    }

    /**
     * A count of 0 shows the "Download cancelled" toast; a successful write stays silent.
     */
    inner class CancelledNext(var asyncTask: TaskForDownloadImage) :
        (Int) -> Unit {
        override fun invoke(t: Int) {

            if (t >= 1) {

            } else {
                showToast("Download cancelled")
            }
        }
    }

    inner class CancelledError : (Throwable) -> Unit {
        override fun invoke(t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Same sequence for a successful download: the row is marked as downloaded with progress reset
     * to "0" in memory and in the database.
     */
    inner class PostExecuteSubscribe(var asyncTask: TaskForDownloadImage) :
        ObservableOnSubscribe<Int> {
        override fun subscribe(emitter: ObservableEmitter<Int>) {
            val position = containsRowPosition(asyncTask.rowId)

            mMessages[containsRowPosition(asyncTask.rowId)].status =
                Constants.STATUS_DOWNLOADED
            mMessages[containsRowPosition(asyncTask.rowId)].progress = "0"

            if (position < 0) return

            if (dbHelper == null) {
                dbHelper = BaseDB.getInstance(context)
            }
            emitter.onNext(
                dbHelper!!.messageDAO()
                    .updateDownloadStatus(
                        mMessages[position].id.toString(),
                        mMessages[position].progress,
                        Constants.STATUS_DOWNLOADED
                    )
            )
        }
    }

    inner class PostExecuteNext(var asyncTask: TaskForDownloadImage) :
        (Int) -> Unit {
        override fun invoke(t: Int) {
        }
    }

    inner class PostExecuteError : (Throwable) -> Unit {
        override fun invoke(t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Runs on the io scheduler. It stops the upload with its stored id, then clears uploadId so
     * containsUploadIdPosition no longer finds this row under that id, resets the progress and
     * writes the canceled status through updateStatus.
     */
    private inner class CancelUploadSubscribe(var viewHolder: ViewHolder, var position: Int) :
        ObservableOnSubscribe<Int> {
        override fun subscribe(subscriber: ObservableEmitter<Int>) {
            UploadService.stopUpload(mMessages[position].uploadId)
            mMessages[position].uploadId = ""
            mMessages[position].progress = "0"
            mMessages[position].status = Constants.STATUS_UPLOADING_CANCELED
            if (dbHelper == null) {
                dbHelper = BaseDB.getInstance(context)
            }
            subscriber.onNext(
                (dbHelper!!.messageDAO()
                    .updateStatus(mMessages[position].id.toString(), Constants.STATUS_UPLOADING_CANCELED))
            )


        }
    }

    /**
     * On a non-zero row count it reapplies the canceled status to the holder and calls
     * notifyItemChanged so the row is bound again; a count of 0 shows a toast.
     */
    private inner class CancelUploadNext(var viewHolder: ViewHolder, var position: Int) :
        (Int) -> Unit {
        @SuppressLint("SetTextI18n")
        override fun invoke(t: Int) {

            if (t >= 1) {

                viewHolder.setStatus(mMessages[position].status)
                notifyItemChanged(position)

            } else {
                showToast("Cancel failed, error occurred")
            }
        }
    }

    private inner class CancelUploadError : (Throwable) -> Unit {
        override fun invoke(t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Removes the task entry keyed by position first, so a later attemptDownloadImage for the same
     * position can start a new task, then records the cancelled status in memory and in the
     * database.
     */
    private inner class CancelDownloadSubscribe(var viewHolder: ViewHolder, var position: Int) :
        ObservableOnSubscribe<Int> {
        override fun subscribe(subscriber: ObservableEmitter<Int>) {


            downloadProgressHolders.remove(position.toString())
            mMessages[position].status = Constants.STATUS_DOWNLOADING_CANCELED
            mMessages[position].progress = "0"
            if (dbHelper == null) {
                dbHelper = BaseDB.getInstance(context)
            }
            subscriber.onNext(
                (dbHelper!!.messageDAO()
                    .updateDownloadStatus(
                        mMessages[position].id.toString(),
                        mMessages[position].progress,
                        Constants.STATUS_DOWNLOADING_CANCELED
                    ))
            )


        }
    }

    /**
     * Passes the message type so the download icon rule in setStatus applies, then calls
     * notifyItemChanged to bind the row again.
     */
    private inner class CancelDownloadNext(var viewHolder: ViewHolder, var position: Int) :
        (Int) -> Unit {
        @SuppressLint("SetTextI18n")
        override fun invoke(t: Int) {

            if (t >= 1) {
                viewHolder.setStatus(
                    mMessages[position].status,
                    mMessages[position].messageType
                )
                notifyItemChanged(position)

            } else {
                showToast("Cancel failed, error occurred")
            }
        }
    }

    private inner class CancelDownloadError : (Throwable) -> Unit {
        override fun invoke(t: Throwable) {
            t.printStackTrace()
        }
    }


    /* GETTERS N SETTERS */

    fun getItem(position: Int): MessageDB {
        return mMessages[position]
    }


    //  UPLOADING initializations
    val uploadProgressHolders = HashMap<String, ViewHolder>()
    /**
     * uploadProgressHolders maps an upload id to the holder that started it and is filled by
     * addUploadToList. The receiver is constructed with this adapter and is registered in
     * onCreateViewHolder.
     */
    val uploadReceiver: UploadServiceBroadcastReceiver = UploadReceiver(this)

    /**
     * Preconditions, checked in order: a non-empty fromId, a filePath that is an existing file,
     * and a connected socket. A missing socket returns silently. The row is then marked as
     * uploading in memory and on screen, the status is written on the io scheduler, and only when
     * that write changes at least one row does the multipart upload start on the main thread.
     */
    fun attemptUploadImage(viewHolder: ViewHolder, position: Int) {

        if (TextUtils.isEmpty(mMessages[position].fromId)) {
            showToast("Id is empty")
            return
        }

        if (TextUtils.isEmpty(mMessages[position].filePath) || !File(
                mMessages[position].filePath
            ).isFile
        ) {
            showToast(context.resources.getString(R.string.image_deleted))
            return
        }

        if (!isSocketConnected()) {
            return
        }
        // Memory and the holder are updated before the database write so the ring appears at once;
        // if the write changes no rows, the row stays in this state and nothing is sent.
        mMessages[position].status = Constants.STATUS_START_UPLOADING
        viewHolder.setStatus(Constants.STATUS_START_UPLOADING)

        Observable.create(ObservableOnSubscribe<Int> { emitter ->
            if (dbHelper == null) {
                dbHelper = BaseDB.getInstance(context)
            }
            emitter.onNext(
                dbHelper!!.messageDAO().updateStatus(
                    mMessages[position].id.toString(),
                    Constants.STATUS_START_UPLOADING
                )
            )
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { error -> error.printStackTrace() },
                onNext = { number ->


                    if (number >= 1) {
                        try {
                            val path = mMessages[position].filePath
                            val file = File(path)

                            val fileName = file.name

                            val chatMessageRequest = JSONObject()
                            chatMessageRequest.put(Constants.PN_USER_TYPE, chatType)
                            chatMessageRequest.put(Constants.PN_UUID, mMessages[position].uuId)
                            chatMessageRequest.put(Constants.PN_FROM_ID, mMessages[position].userId)
                            chatMessageRequest.put(
                                Constants.PN_FROM_NAME,
                                mMessages[position].userName
                            )
                            chatMessageRequest.put(Constants.PN_TO_ID, mMessages[position].toId)
                            chatMessageRequest.put(
                                Constants.PN_GROUP_ID,
                                mMessages[position].groupId
                            )
                            chatMessageRequest.put(
                                Constants.PN_TO_NAME,
                                mMessages[position].fromName
                            )
                            // Both the message text and the file name are the last segment of the
                            // local path, for example "a.jpg" for a path ending in "/a.jpg".
                            chatMessageRequest.put(Constants.PN_MESSAGE, fileName)

                            chatMessageRequest.put(Constants.PN_FILE_NAME, fileName)

                            chatMessageRequest.put(
                                Constants.PN_MESSAGE_TYPE,
                                Constants.MESSAGE_TYPE_IMAGE
                            )

                            chatMessageRequest.put(
                                Constants.PN_CURRENT_TIME,
                                DateUtilsApp.getUTCCurrentDateTimeMS()
                            )
                            chatMessageRequest.put(
                                Constants.PN_DATE_TIME,
                                DateUtilsApp.getUTCCurrentDateTimeMS()
                            )

                            // The metadata is wrapped in a one-element JSON array, URL-encoded as
                            // UTF-8, and passed as the json query parameter of the upload address.
                            val array = JSONArray()
                            array.put(chatMessageRequest)

                            // The file goes under the PN_FILE field, with a progress notification
                            // titled with the file name. The local file is kept after success,
                            // fixed-length streaming is used, and failures are retried up to 10
                            // times. startUpload returns the id used to track and stop this
                            // upload.
                            val uploadId =
                                MultipartUploadRequest(
                                    context,
                                    "http://chatserver.example:3001" + Constants.CHAT_METHOD_UPLOAD + "?json=" + URLEncoder.encode(array.toString(), "UTF-8")
                                )
                                    .addFileToUpload(
                                        mMessages[position].filePath,
                                        Constants.PN_FILE
                                    )
                                    .setNotificationConfig(
                                        getNotificationConfig(
                                            true,
                                            fileName
                                        )
                                    )
                                    .setCustomUserAgent(USER_AGENT)
                                    .setAutoDeleteFilesAfterSuccessfulUpload(false)
                                    .setUsesFixedLengthStreamingMode(true)
                                    .setMaxRetries(10)
                                    .apply { setUtf8Charset() }
                                    .startUpload()

                            // The stored id lets CancelUploadSubscribe stop the upload and lets
                            // containsUploadIdPosition find the row again.
                            mMessages[position].uploadId = uploadId

                            //   WE WILL ADD PROGRESS HOLDERS ON CALLBACK
                            addUploadToList(viewHolder, position)

                        } catch (exc: FileNotFoundException) {
                            showToast(exc.message!!)
                        } catch (exc: IllegalArgumentException) {
                            showToast("Missing some arguments. " + exc.message)
                        } catch (exc: MalformedURLException) {
                            showToast(exc.message!!)
                        } catch (exc: Exception) {
                            showToast(exc.message!!)
                        }
                    }
                }
            )


    }

    /**
     * Keyed by upload id, so events for that id can be routed to the holder that started the
     * upload.
     */
    private fun addUploadToList(viewHolder: ViewHolder, position: Int) {
        uploadProgressHolders[mMessages[position].uploadId] = viewHolder
    }

    /**
     * Scans the list in order and returns the index of the first message whose uploadId equals the
     * given id, or -1 when there is none.
     */
    fun containsUploadIdPosition(uploadId: String?): Int {
        for (message in mMessages) {
            if (message != null && message.id.toString() != null) {
                if (message.uploadId.equals(uploadId)) return mMessages.indexOf(message)
            }
        }

        return -1
    }

    /**
     * When display is false it returns null, meaning no notification config; the only caller here
     * passes true. A tap on the notification opens MainActivity, and the notification clears
     * itself on success or on action.
     */
    private fun getNotificationConfig(display: Boolean, filename: String): UploadNotificationConfig? {

        return if (display) {
            UploadNotificationConfig()
                .setIcon(R.drawable.ic_upload)
                .setTitle(filename)
                .setInProgressMessage(context.resources.getString(R.string.uploading))
                .setCompletedMessage(context.resources.getString(R.string.upload_success))
                .setErrorMessage(context.resources.getString(R.string.upload_error))
                .setAutoClearOnSuccess(true)
                .setClickIntent(Intent(context, MainActivity::class.java))
                .setClearOnAction(true)
                .setRingToneEnabled(true)
        } else null

    }

    // SENDING IMAGE
    fun attemptSendImage(viewHolder: ViewHolder, position: Int) {

        // Sends an image message that is already on the server over the chat socket, naming it by
        // fileName and waiting for AttemptSendImageAck. It returns silently when the socket is not
        // connected, so at the emit below mSocket has been set by isSocketConnected.
        if (!isSocketConnected()) {
            return
        }

        val messagePayload = JSONObject()
        try {
            messagePayload.put(Constants.PN_FROM_ID, mMessages[position].userId)
            messagePayload.put(Constants.PN_FROM_NAME, mMessages[position].userName)
            messagePayload.put(Constants.PN_UUID, mMessages[position].uuId)
            messagePayload.put(Constants.PN_TO_ID, mMessages[position].toId)
            messagePayload.put(Constants.PN_GROUP_ID, mMessages[position].groupId)
            messagePayload.put(Constants.PN_TO_NAME, mMessages[position].fromName)
            messagePayload.put(Constants.PN_SQUAD_TYPE, squadType)
            messagePayload.put(Constants.PN_MESSAGE, mMessages[position].fileName)
            messagePayload.put(Constants.PN_FILE_NAME, mMessages[position].fileName)
            messagePayload.put(
                Constants.PN_MESSAGE_TYPE,
                Constants.MESSAGE_TYPE_IMAGE
            )


            messagePayload.put(
                Constants.PN_CURRENT_TIME,
                DateUtilsApp.getUTCCurrentDateTimeMS()
            )
            messagePayload.put(
                Constants.PN_DATE_TIME,
                DateUtilsApp.getUTCCurrentDateTimeMS()
            )


        } catch (exc: JSONException) {
            exc.printStackTrace()
            return
        }

        // Emit failures are only logged; the row's status is not changed here.
        try {
            mSocket!!.emit(
                Constants.CHAT_PRIVATE_MESSAGE,
                messagePayload.toString(),
                AttemptSendImageAck(
                    this,
                    position,
                    viewHolder
                )
            )

        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }

    //  DOWNLOADING initializations
    var downloadProgressHolders: MutableMap<String, TaskForDownloadImage> = HashMap()

    /**
     * Starts at most one download per adapter position. The map key is the position, while the
     * task finds its message by id, so later changes to the list don't point the task at another
     * row. An empty fileName shows a toast and starts nothing.
     */
    fun attemptDownloadImage(viewHolder: ViewHolder, position: Int) {
        if (TextUtils.isEmpty(mMessages[position].fileName)) {
            showToast(context.resources.getString(R.string.image_not_available))
            return
        }

        if (downloadProgressHolders[position.toString()] == null) {
            val task = TaskForDownloadImage(viewHolder, mMessages[position].id.toString())
            downloadProgressHolders[position.toString()] = task
            // execute() queues the task on AsyncTask's default serial executor, so several
            // downloads run one after another.
            task.execute()
        }
    }

    /**
     * Downloads one message's file. Each callback finds the row again with
     * containsRowPosition(rowId) instead of keeping a position, and it updates the holder only
     * while the holder is still attached to the adapter.
     */
    inner class TaskForDownloadImage internal constructor(
        internal var viewHolder: ViewHolder,
        internal var rowId: String
    ) :
        AsyncTask<Void, Int, String>() {
        val adapter: ChatMessageAdapter get() = this@ChatMessageAdapter

        /**
         * Returning here does not cancel the task. doInBackground still runs, finds no row, and
         * its outer catch leaves the path empty, so onPostExecute takes the failure branch.
         */
        override fun onPreExecute() {
            super.onPreExecute()


            if (containsRowPosition(rowId) == -1) {

                showToast("blank -1")

                return
            }

            Observable.create(PreExecuteSubscribe(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = PreExecuteError(),
                    onNext = PreExecuteNext(this)
                )

        }

        /**
         * Builds the address from the session's chatImage base plus fileName, creates the
         * destination file under "/Squads/Receive", and copies the response into it. It returns
         * the saved path, or "" when any step fails.
         */
        override fun doInBackground(vararg params: Void?): String {

            var path = ""

            try {


                // The file name is read through rowId's current position when the task runs.
                var fileName = mMessages[containsRowPosition(rowId)].fileName


                val sourceFileUrl = URL(appSession!!.urls!!.chatImage + fileName)

                try {
                    val conn = sourceFileUrl.openConnection()
                    conn.connect()

                    val lengthOfFile = conn.contentLength
                    // The saved name is the last "/" segment of fileName; for example
                    // "chat/x/a.jpg" gives "a.jpg", and a name without a slash is used whole.
                    val pathSegments = fileName.split("/")

                    val file = utilities.getNewFile("/Squads/Receive", pathSegments[pathSegments.size - 1])
                    val contentUri = FileProvider.getUriForFile(
                        context,
                        context.packageName + ".provider",
                        file
                    )

                    path = file.path


                    val input = DataInputStream(sourceFileUrl.openStream())
                    val output = DataOutputStream(FileOutputStream(path))
                    // The finally block closes both streams even when the copy throws; the catch
                    // below then resets the path to "" so the caller sees a failure.
                    try {
                        input.copyTo(output)
                        output.flush()
                    } finally {
                        input.close()
                        output.close()
                    }
                } catch (e: SocketTimeoutException) {
                    e.printStackTrace()
                    path = ""

                } catch (e: Exception) {
                    e.printStackTrace()
                    path = ""
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            return path
        }

        /**
         * Called on the main thread instead of onPostExecute after cancel(). It records the
         * cancelled status if the row still exists, then shows the failed look on the holder if it
         * is still attached.
         */
        override fun onCancelled() {

            if (containsRowPosition(rowId) != -1) {

                Observable.create(CancelledSubscribe(this))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = CancelledError(),
                        onNext = CancelledNext(this)
                    )

            }

            if (viewHolder.adapterPosition != RecyclerView.NO_POSITION) {
                viewHolder.setStatus(Constants.STATUS_DOWNLOAD_FAILED)
            }

        }

        /**
         * Stores the first progress value as a string on the row and passes it to the ring while
         * the holder is attached.
         */
        override fun onProgressUpdate(vararg progress: Int?) {

            if (containsRowPosition(rowId) != -1) {

                mMessages.get(containsRowPosition(rowId)).progress = progress[0].toString()


            }


            if (viewHolder.adapterPosition != RecyclerView.NO_POSITION) {
                viewHolder.setProgress(progress[0]!!)
            }

        }

        /**
         * The task removes itself by value, so it is found whatever position key it was stored
         * under. A download counts as successful only when the path is non-empty and points to an
         * existing file. Success records the downloaded status and runs the completion chain;
         * failure shows the failed look and records the failed status.
         */
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)

            // The entry holding this task is removed, wherever the row has moved since.
            downloadProgressHolders.values.remove(this)


            if (result.isNotEmpty() && File(result).isFile) {
                if (containsRowPosition(rowId) != -1) {

                    Observable.create(PostExecuteSubscribe(this))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                            onError = PostExecuteError(),
                            onNext = PostExecuteNext(this)
                        )

                    // This chain runs on the computation scheduler with no observeOn. Its source
                    // completes without emitting, so only the completion callback runs.
                    Observable.create(PostExecuteSubscribeWithResult(this, result))
                        .subscribeOn(Schedulers.computation())
                        .subscribeBy(
                            onError = PostExecuteErrorWithResult(),
                            onComplete = PostExecuteCompleteWithResult(
                                this,
                                result
                            ),
                            onNext = PostExecuteNextWithResult(
                                this,
                                result
                            )
                        )
                }


                if (viewHolder.adapterPosition != RecyclerView.NO_POSITION) {
                    viewHolder.setStatus(Constants.STATUS_DOWNLOADED)
                }

            } else {
                if (viewHolder.adapterPosition != RecyclerView.NO_POSITION) {
                    viewHolder.setStatus(Constants.STATUS_DOWNLOAD_FAILED)
                }

                if (containsRowPosition(rowId) != -1) {

                    Observable.create(FailedSubscribe(this))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                            onError = FailedError(),
                            onNext = FailedNext(this)
                        )
                }
            }

        }

    }

    /**
     * Signals completion at once with no items, so only PostExecuteCompleteWithResult runs.
     */
    inner class PostExecuteSubscribeWithResult(var asyncTask: TaskForDownloadImage, var result: String) :
        ObservableOnSubscribe<Unit> {
        override fun subscribe(emitter: ObservableEmitter<Unit>) {
            emitter.onComplete()
        }
    }

    inner class PostExecuteNextWithResult(var asyncTask: TaskForDownloadImage, var result: String) :
        (Unit) -> Unit {
        override fun invoke(t: Unit) {

        }
    }

    inner class PostExecuteErrorWithResult : (Throwable) -> Unit {
        override fun invoke(t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Runs after a successful download, with result holding the local file path. It builds an
     * ACTION_VIEW intent aimed at ChatActivity with that path as data and starts it from an
     * IO-dispatcher coroutine.
     */
    inner class PostExecuteCompleteWithResult (var asyncTask: TaskForDownloadImage, var result: String): () -> Unit {
        override fun invoke() {

            GlobalScope.launch(Dispatchers.Main) {
                async(Dispatchers.IO) {

                    // The cast requires the adapter to have been built with an AppCompatActivity
                    // context; any other context throws here.
                    Intent(context as AppCompatActivity, ChatActivity::class.java).apply {
                        type = "*/*"
                        action = Intent.ACTION_VIEW
                        data = Uri.parse(result)
                    }.also {
                        context.startActivity(it)
                    }


                }.await()

            }
        }
    }

    /**
     * Fills mSocket from the application socket the first time it is called. If the application
     * has no socket, it asks Utilities to start the chat service and returns false; callers do not
     * retry. Once mSocket is set, the answer is the socket's connected() state.
     */
    private fun isSocketConnected(): Boolean {
        if (mSocket == null) {
            val app = context.applicationContext as AppController
            mSocket = app.socket
        }
        return if (mSocket != null) {
            mSocket!!.connected()
        } else {
            Utilities.getInstance(context).startChatService(true)
            false
        }
    }

    /**
     * Returns true when the uri contains any configured docTypeChat content string, or ends in
     * "pdf" or "zip". The suffix checks run inside the loop, so with an empty docTypeChat list
     * even "report.pdf" returns false.
     */
    fun checkDocFormat(uri: String, context: Context): Boolean {

        var format = false

        if (appSession == null) {
            appSession = AppSession.getInstance(context)
        }
        for (i in 0 until appSession!!.urls?.docTypeChat!!.size) {
            if (uri.contains(appSession!!.urls?.docTypeChat!![i].content!!)) {
                format = true
                break
            } else if (uri.endsWith("pdf")) {
                format = true
            } else if (uri.endsWith("zip")) {
                format = true
            }
        }

        return format
    }

    /**
     * Compares each message id, turned into a string, with rowId and returns the index of the
     * first match. A null rowId or no match gives -1, which every caller checks before using the
     * index.
     */
    fun containsRowPosition(rowId: String?): Int {

        for (message in mMessages) {
            if (rowId != null && message.id.toString() != null) {
                if (message.id.toString() == rowId) return mMessages.indexOf(message)
            }
        }

        return -1
    }

    /**
     * A Toast needs a thread with a Looper; the callers here reach it from main-thread callbacks
     * such as onNext and onPreExecute.
     */
    fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
