/*
 * Binds friend-request rows from a list of users, each showing a name, a profile image and either
 * accept and reject buttons or a pending button. The constructor keeps the caller's list in list
 * and a Gson copy of it in originalList. Rows and the count come from the copy. Taps send the
 * row's current position and a tag to the callback set through setOnClickCallback, and removeItem
 * drops the row from both lists so they stay aligned by index.
 */
package com.it.squads.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.squads.R
import com.it.squads.dto.UserDTO
import com.it.squads.roundview.RoundTextView
import com.it.squads.roundview.RoundedImageView
import com.it.squads.util.AppSession
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.OnClickListenerApp.OnClickCallbackType
import com.it.squads.util.Utilities

class FriendAdapterSee(activity: Activity, list: ArrayList<Any>) :
    RecyclerView.Adapter<FriendAdapterSee.MyViewHolder>() {

    private var activity: Activity = activity
    private var list = ArrayList<Any>()
    // Deep copy of the given list, read back as UserDTO items
    private val originalList: ArrayList<Any> =
        Gson().fromJson(Gson().toJson(list), object : TypeToken<ArrayList<UserDTO>>() {}.type)
    private var onClickCallback: OnClickCallbackType? = null

    init {
        // The parameter replaces the empty list from the field initializer, so list is the
        // caller's own object and removeItem shrinks the caller's list too.
        this.list = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_friend_request, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            // Binding and the item count both read originalList, so removeItem shrinks it as well
            // as list.
            val data = originalList[position] as UserDTO

            holder.tvName.text = data.firstName
            // The full name is built as first name, a space and last name, then passed through
            // Utilities.upperCaseFirst; this replaces the first-name-only text set on the line
            // above.
            holder.tvName.text = Utilities.upperCaseFirst(data.firstName + " " + data.lastName)
            holder.itemView.tag = data.id

            // The position is read from the holder at tap time rather than captured from position,
            // because removeItem only notifies a removal and the rows below it are not rebound, so
            // a captured position would be stale.
            holder.rtvAccepted.setOnClickListener {
                OnClickListenerApp(
                    holder.adapterPosition,
                    onClickCallback,
                    "accepted"
                ).onClick(it)
            }
            holder.rtvRejected.setOnClickListener {
                OnClickListenerApp(
                    holder.adapterPosition,
                    onClickCallback,
                    "rejected"
                ).onClick(it)
            }
            holder.rtvPending.setOnClickListener {
                OnClickListenerApp(
                    holder.adapterPosition,
                    onClickCallback,
                    "deleted"
                ).onClick(it)
            }

            // A user without images gets the default image.
            if (data.imageList.isNotEmpty() && data.imageList[0].image.isNotEmpty()) {

                Glide.with(activity)
                    .load(AppSession.getInstance(activity).urls!!.userImage + data.imageList[0].image)
                    .override(holder.rivImage.measuredWidth, holder.rivImage.measuredHeight)
                    .error(R.drawable.img_profile_default)
                    .placeholder(R.drawable.img_profile_default).into(holder.rivImage)
            } else {
                holder.rivImage.setImageResource(R.drawable.img_profile_default)
            }

            // The test ignores case, so "yes", "Yes" and "YES" all show only the pending button;
            // any other value shows accept and reject.
            if (data.isDelete.equals("yes", true)) {
                // deleted
                holder.rtvAccepted.visibility = View.GONE
                holder.rtvRejected.visibility = View.GONE
                holder.rtvPending.visibility = View.VISIBLE
            } else {
                holder.rtvAccepted.visibility = View.VISIBLE
                holder.rtvRejected.visibility = View.VISIBLE
                holder.rtvPending.visibility = View.GONE
            }
        } catch (e: Exception) {
            // An exception anywhere above, such as a null urls at the !!, is printed and the
            // remaining steps of this bind are skipped.
            e.printStackTrace()
        }

    }

    override fun getItemCount(): Int {
        return originalList.size
    }

    fun setOnClickCallback(onClickCallback: OnClickCallbackType) {
        this.onClickCallback = onClickCallback
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var rivImage = view.findViewById<RoundedImageView>(R.id.rivImage)
        var tvName = view.findViewById<TextView>(R.id.tvName)
        var rtvAccepted: TextView = view.findViewById(R.id.rtvAccept)
        var rtvRejected = view.findViewById<RoundTextView>(R.id.rtvReject)
        var rtvPending = view.findViewById<RoundTextView>(R.id.rtvPending)
    }

    /**
     * Returns originalList itself, not a copy, so changes the caller makes alter what the adapter
     * binds and counts.
     */
    fun getList(): ArrayList<Any> {

        return originalList
    }

    /**
     * Removes the row from the given list and from originalList, which the count comes from.
     */
    fun removeItem(position: Int) {
        list.removeAt(position)
        originalList.removeAt(position)
        // Notified after both removals so the count already reflects the smaller size; for
        // example, removing position 1 of 3 leaves 2 rows, and the old row 2 becomes row 1 without
        // being rebound.
        notifyItemRemoved(position)
    }
}
