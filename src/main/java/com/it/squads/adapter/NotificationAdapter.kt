/*
 * Binds NotificationDTOs into swipeable rows that show an HTML message, a relative time and an
 * icon chosen by status. Taps on the remove icon, message and time, and the start of a swipe-open,
 * each call OnClickListenerApp with the row's current position and the current callback. The
 * openSwipeLayout field is shared by all rows, so opening a new row closes the one opened before
 * it. The caller's ArrayList is held and changed directly.
 */
package com.it.squads.adapter

import android.app.Activity
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.swipe.SimpleSwipeListener
import com.daimajia.swipe.SwipeLayout
import com.it.squads.R
import com.it.squads.dto.NotificationDTO
import com.it.squads.roundview.RoundedImageView
import com.it.squads.util.DateUtilsApp
import com.it.squads.util.OnClickListenerApp

class NotificationAdapter(activity: Activity, list: List<Any>) : RecyclerView.Adapter<NotificationAdapter.MyViewHolder>() {
    var list: ArrayList<Any> = ArrayList()
        private set
    private val originalList: List<Any>
    private var activity: Activity? = null
    /**
     * Null until the first row starts opening; after that it holds the last row whose swipe began.
     */
    var openSwipeLayout: SwipeLayout? = null
    private var onClickCallback: OnClickListenerApp.OnClickCallback? = null

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivRemove: ImageView = view.findViewById(R.id.ivRemove)
        val tvTime: TextView = view.findViewById(R.id.tvTime)
        var tvMessage: TextView = view.findViewById(R.id.tvDetail)
        var ivImage: RoundedImageView = view.findViewById(R.id.ivImage)
        var swipeLayout: SwipeLayout = view.findViewById(R.id.swipe)
    }

    init {
        this.activity = activity
        this.list = list as ArrayList<Any>
        originalList = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            // Each item must be a NotificationDTO; any exception in this bind is logged by the
            // catch, and the steps after it are not done.
            val dto = list[position] as NotificationDTO
            holder.tvTime.text = dto.createdAt
            holder.tvMessage.text =
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(dto.message)
                } else {
                    Html.fromHtml(dto.message)
                }
            // Replaces the raw createdAt set above with getDateDifference of the parsed time. If
            // parseDate returns null, the !! throws, and the icon and listeners below are skipped
            // for this bind.
            holder.tvTime.text = DateUtilsApp.getDateDifference(DateUtilsApp.parseDate(dto.createdAt)!!.time)
            // A status of "0" shows the like icon; every other value shows the group icon.
            if (dto.status.equals("0")) {
                holder.ivImage.setImageResource(R.drawable.ic_like);
            } else {
                holder.ivImage.setImageResource(R.drawable.ic_group);
            }
            // Remove, message and time all report the row's position at click time to the
            // callback, which must tell the views apart.
            holder.ivRemove.setOnClickListener { OnClickListenerApp(holder.adapterPosition, onClickCallback).onClick(it) }
            holder.tvMessage.setOnClickListener { OnClickListenerApp(holder.adapterPosition, onClickCallback).onClick(it) }
            holder.tvTime.setOnClickListener { OnClickListenerApp(holder.adapterPosition, onClickCallback).onClick(it) }
            // The listener of an earlier bind is dropped, so one swipe fires one callback.
            holder.swipeLayout.removeAllSwipeListener()
            holder.swipeLayout.addSwipeListener(object : SimpleSwipeListener() {
                override fun onStartOpen(layout: SwipeLayout) {
                    // Keep only one row open: close the previous one before tracking the new one
                    if (openSwipeLayout == null) {
                        openSwipeLayout = layout
                    } else {
                        openSwipeLayout!!.close(true)
                        openSwipeLayout = layout
                    }
                    // The swipe passes its SwipeLayout as the clicked view, so the callback can
                    // tell an opening row apart from the remove, message and time taps.
                    OnClickListenerApp(holder.adapterPosition, onClickCallback).onClick(holder.swipeLayout)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * With disable set to true, the passed callback is ignored and the field becomes null, and
     * every handler then passes null to OnClickListenerApp.
     */
    fun setOnClickCallback(onClickCallback: OnClickListenerApp.OnClickCallback, disable: Boolean = false) {
        if (disable) {
            this.onClickCallback = null
        } else {
            this.onClickCallback = onClickCallback
        }

    }

    /**
     * Drops the item and animates only that row; later rows shift down by one, and their handlers
     * pick up the new position through adapterPosition.
     */
    fun removeItem(position: Int) {
        list.removeAt(position)
        notifyItemRemoved(position)
    }
}
