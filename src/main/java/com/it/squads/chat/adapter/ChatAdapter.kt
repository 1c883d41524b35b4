package com.it.squads.chat.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.it.squads.R
import com.it.squads.chat.database.ChatViewModel
import com.it.squads.chat.utils.Constants
import com.it.squads.dto.ChatDTO
import com.it.squads.roundview.RoundedImageView
import com.it.squads.util.AppSession
import com.it.squads.util.DateUtilsApp
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.Utilities

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

/**
 * One row per user or squad conversation, with its last stored message and unread count. Items
 * must be ChatDTO; list is the caller's own list, which it changes and then notifies.
 */
class ChatAdapter(private val activity: Activity, val list: List<Any>, private val chatViewModel: ChatViewModel) :
    RecyclerView.Adapter<ChatAdapter.MyViewHolder>() {

    private var onClickCallback: OnClickListenerApp.OnClickCallback? = null
    private var disable = false

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rivImage: RoundedImageView = view.findViewById(R.id.rivImage)
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvMessage: TextView = view.findViewById(R.id.tvMessage)
        val tvTime: TextView = view.findViewById(R.id.tvTime)
        val tvCount: TextView = view.findViewById(R.id.tvCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.chat_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            // An item that is not a ChatDTO throws here; the catch leaves the row showing whatever
            // it was last bound to.
            val chatDTO = list[position] as ChatDTO
            // User rows ("user", and "single" from the members sheet) are stored by peer id;
            // every squad type is stored by group id.
            val chatType = if (chatDTO.type == "user" || chatDTO.type == "single") Constants.CHAT_TYPE_USER else Constants.CHAT_TYPE_GROUP
            holder.tvName.text = Utilities.upperCaseFirst(chatDTO.fromName)
            showLastMessage(holder, chatDTO)
            // If no urls are stored, this throws and the row keeps its old image and click
            // listener.
            val urls = AppSession.getInstance(activity).urls!!
            val placeholder = if (chatType == Constants.CHAT_TYPE_USER) R.drawable.img_profile_default else R.drawable.ic_group
            Glide.with(activity)
                .load((if (chatType == Constants.CHAT_TYPE_USER) urls.userImage else urls.category) + chatDTO.fromImage)
                .error(placeholder)
                .placeholder(placeholder)
                .into(holder.rivImage)
            // The callback and the disable flag are read at tap time, so a callback swapped after
            // binding also applies to rows already on screen.
            holder.itemView.setOnClickListener { view ->
                if (!disable && holder.adapterPosition != RecyclerView.NO_POSITION) {
                    onClickCallback?.onClicked(view, holder.adapterPosition)
                }
            }

            // Both queries run again on every bind. Their results are written into the shared
            // ChatDTO, so the next bind of this item shows them at once.
            chatViewModel.getLastMessage(chatDTO.fromId, chatType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { it.printStackTrace() }, onSuccess = { message ->
                    chatDTO.lastMessage = if (message.messageType == Constants.MESSAGE_TYPE_TEXT) message.message else Utilities.upperCaseFirst(message.messageType)
                    chatDTO.date = message.dateTime.toLongOrNull() ?: 0
                    // A recycled holder may show another row by now.
                    if (holder.adapterPosition == position) showLastMessage(holder, chatDTO)
                })
            chatViewModel.getUnreadMessageCount(chatDTO.fromId, chatType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { it.printStackTrace() }, onSuccess = { count ->
                    chatDTO.unreadCount = count
                    if (holder.adapterPosition == position) showLastMessage(holder, chatDTO)
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The time shows the hour for today's messages and the day label for older ones; the count is
     * hidden when nothing is unread.
     */
    private fun showLastMessage(holder: MyViewHolder, chatDTO: ChatDTO) {
        holder.tvMessage.text = chatDTO.lastMessage
        val day = if (chatDTO.date == 0L) "" else DateUtilsApp.getTimeLog(chatDTO.date.toString())
        holder.tvTime.text = if (day == "Today") DateUtilsApp.getUpdateTime(chatDTO.date.toString()) else day
        holder.tvCount.text = chatDTO.unreadCount.toString()
        // GONE rather than INVISIBLE, so a row with nothing unread gives the count no space.
        holder.tvCount.visibility = if (chatDTO.unreadCount > 0) View.VISIBLE else View.GONE
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * With disable true, taps are ignored until a later call sets a callback without it.
     */
    fun setOnClickCallback(onClickCallback: OnClickListenerApp.OnClickCallback, disable: Boolean = false) {
        this.onClickCallback = onClickCallback
        this.disable = disable
    }
}
