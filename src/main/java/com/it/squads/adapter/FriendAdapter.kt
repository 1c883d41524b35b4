/*
 * Lists friends with unfriend, message and photo actions, and supports search through a Filter.
 * The adapter holds two references: originalList is the full list passed in, and list is what rows
 * are bound from. MyFilter replaces list with each search result. Taps build an OnClickListenerApp
 * with the row position and a tag, and pass the click to the callback from setOnClickCallback.
 * After each filter pass, rows are redrawn and the attached InviteFriend's setDataFriend is
 * called.
 */
package com.it.squads.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.it.squads.R
import com.it.squads.dto.UserDTO
import com.it.squads.roundview.RoundTextView
import com.it.squads.roundview.RoundedImageView
import com.it.squads.ui.InviteFriend
import com.it.squads.util.AppSession
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.Utilities

class FriendAdapter(private val activity: Activity, list: ArrayList<Any>) :
    RecyclerView.Adapter<FriendAdapter.MyViewHolder>() {

    var attachedFragment: InviteFriend? = null
    /**
     * At first this is the same object as originalList, so until the first filter result arrives,
     * changes made through either one show in both; only MyFilter can replace it.
     */
    var list: ArrayList<Any> = list
        private set
    /**
     * Never reassigned, so every search scans the full list passed in, not the previous result.
     */
    private val originalList: ArrayList<Any> = list
    private val myFilter = MyFilter()
    private var onClickCallback: OnClickListenerApp.OnClickCallbackType? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_friend, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            // A non-UserDTO item throws here and is only printed, so the recycled row keeps its
            // old content.
            val user = list[position] as UserDTO
            holder.tvName.text = Utilities.upperCaseFirst("${user.firstName} ${user.lastName}")
            holder.itemView.tag = user.id

            holder.rtvUnFriend.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The position indexes list, which may be a filtered result, so a receiver
                    // must look users up in adapter.list and not in the list first passed in.
                    OnClickListenerApp(
                        holder.adapterPosition,
                        onClickCallback,
                        "unfriend"
                    ).onClick(v)
                }
            })

            holder.rtvSendMessage.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    OnClickListenerApp(
                        holder.adapterPosition,
                        onClickCallback,
                        "new_message"
                    ).onClick(v)
                }
            })

            holder.rivImage.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    OnClickListenerApp(holder.adapterPosition, onClickCallback, "image").onClick(v)
                }
            })

            if (user.imageList.isNotEmpty()) {
                // Uses the first image name after the session's userImage base; a null urls throws
                // at !! and is caught below.
                Glide.with(activity)
                    .load("${AppSession.getInstance(activity).urls!!.userImage}${user.imageList[0].image}")
                    .override(holder.rivImage.measuredWidth, holder.rivImage.measuredHeight)
                    .error(R.drawable.img_profile_default)
                    .placeholder(R.drawable.img_profile_default)
                    .into(holder.rivImage)
            } else {
                holder.rivImage.setImageResource(R.drawable.img_profile_default)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun setOnClickCallback(onClickCallback: OnClickListenerApp.OnClickCallbackType) {
        this.onClickCallback = onClickCallback
    }

    /**
     * Returns the same MyFilter each time, so all searches share one filter instance.
     */
    val filter: Filter get() {
        return myFilter
    }

    private inner class MyFilter : Filter() {
        /**
         * Runs on the Filter's worker thread and matches case-insensitively against "first last"
         * or mobileNumber. For example, "an" keeps Anna Lee and anyone whose number contains "an".
         * An empty string keeps everyone, because contains("") is true, which restores the full
         * list.
         */
        override fun performFiltering(charSequence: CharSequence): FilterResults {
            val filterString = charSequence.toString()
            val results = FilterResults()
            // The capacity equals the largest possible result, so the list never grows while it is
            // filled.
            val filteredList: ArrayList<Any> = ArrayList(originalList.size)
            var filterableString: String
            for (item in originalList) {
                val user = item as UserDTO
                filterableString = "${user.firstName} ${user.lastName}"
                if (user.mobileNumber.contains(
                        filterString, ignoreCase = true
                    ) || filterableString.contains(
                        filterString, ignoreCase = true
                    )
                ) {
                    filteredList.add(item)
                }
            }

            results.values = filteredList
            results.count = filteredList.size
            return results
        }

        /**
         * Runs on the main thread after performFiltering; the new list must be swapped in before
         * notifyDataSetChanged so that rows rebind from the result.
         */
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            try {
                // This is a fresh ArrayList, so later changes to list no longer reach
                // originalList.
                list = results.values as ArrayList<Any>
                notifyDataSetChanged()
                // Called only if a fragment was attached, and only after the rows have been
                // refreshed.
                attachedFragment?.setDataFriend()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    inner class MyViewHolder(views: View) : RecyclerView.ViewHolder(views) {
        var tvName: TextView = views.findViewById(R.id.tvName)
        var rivImage: RoundedImageView = views.findViewById(R.id.rivImageFriend)
        var rtvSendMessage: TextView = views.findViewById(R.id.rtvSendMessage)
        var rtvUnFriend: RoundTextView = views.findViewById(R.id.rtvUnFriend)
    }
}
