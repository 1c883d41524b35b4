/*
 * Shows at most two friend requests from a list of users, each with a name, a profile image and
 * action buttons, and lets a text search narrow the list. originalList keeps the list object given
 * to the constructor, while list holds what is shown. MyFilter searches originalList, and its
 * publishResults swaps a new list into list. Taps on the buttons and on the image report the row's
 * position in the shown list, with a tag, to the callback set through setOnClickCallback.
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
import com.it.squads.util.AppSession
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.OnClickListenerApp.OnClickCallbackType
import com.it.squads.util.Utilities

class FriendRequestAdapter(activity: Activity, list: ArrayList<Any>) :
    RecyclerView.Adapter<FriendRequestAdapter.MyViewHolder>() {
    private var activity: Activity = activity
    /**
     * Public and reassigned by publishResults, so it can point to a filtered copy while
     * originalList keeps the full list.
     */
    var list = ArrayList<Any>()
    /**
     * The initializer reads the constructor parameter, so this is the caller's list object itself;
     * after init both fields start as the same object.
     */
    private val originalList: ArrayList<Any> = list
    private var onClickCallback: OnClickCallbackType? = null
    private val myFilter = MyFilter()

    init {
        this.list = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_friend_request, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            // Each element must be a UserDTO; any other type makes this cast throw, and the catch
            // below leaves the row unbound.
            val data = list[position] as UserDTO

            holder.tvName.text = data.firstName
            holder.tvName.text = Utilities.upperCaseFirst(data.firstName + " " + data.lastName)
            holder.itemView.tag = data.id

            // Positions come from adapterPosition at tap time and index list. After a search, list
            // differs from originalList, so the position only finds the right user in the shown
            // list.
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

            holder.rivImage.setOnClickListener {
                OnClickListenerApp(
                    holder.adapterPosition,
                    onClickCallback,
                    "image"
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
            e.printStackTrace()
        }

    }

    // Shows at most two requests
    override fun getItemCount(): Int {
        // With 5 users, 2 rows show; after a search that matches 1 user, 1 row shows.
        return if (list.size <= 2) {
            list.size
        } else {
            2
        }
    }

    fun setOnClickCallback(onClickCallback: OnClickCallbackType) {
        this.onClickCallback = onClickCallback
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var rivImage: RoundedImageView = view.findViewById(R.id.rivImage)
        var tvName: TextView = view.findViewById(R.id.tvName)
        var rtvAccepted: TextView = view.findViewById(R.id.rtvAccept)
        var rtvRejected: RoundTextView = view.findViewById(R.id.rtvReject)
        var rtvPending: RoundTextView = view.findViewById(R.id.rtvPending)
    }

    /**
     * Returns the same MyFilter every time; calling filter on it runs performFiltering on Filter's
     * worker thread and then publishResults on the main thread.
     */
    val filter: Filter get() {
        return myFilter
    }

    private inner class MyFilter : Filter() {
        protected override fun performFiltering(constraint: CharSequence): FilterResults {
            val filteredList: MutableList<Any>
            val key = constraint.toString()
            val filterResults = FilterResults()
            filteredList = ArrayList(originalList.size)


            // Matches on mobile number or full name, ignoring case
            for (item in originalList) {
                val data = item as UserDTO
                val fullName = data.firstName + " " + data.lastName
                val mobileNumber = data.mobileNumber
                // Case is ignored and the space counts, so first name "Xa" with last name "Bo"
                // gives "Xa Bo", which key "a b" matches. An empty key is contained in every
                // string, so it matches every user and restores the full list.
                if (mobileNumber.contains(key, true) || fullName.contains(key, true)) {
                    filteredList.add(item)
                }
            }
            filterResults.values = filteredList
            filterResults.count = filteredList.size
            return filterResults
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {

            try {
                // The cast holds because performFiltering stores an ArrayList; the new list is a
                // separate object, so originalList stays whole for the next search.
                list = results.values as ArrayList<Any>
                // The whole dataset is reported changed, since a search can add and drop any
                // number of rows at once.
                notifyDataSetChanged()
            } catch (e: Exception) {
                e.printStackTrace()
            }


        }
    }
}
