/*
 * Shows a sectioned contact list in a RecyclerView, where each row is a UserDTO whose viewType
 * picks one of three layouts: a section header, a card for an existing user or friend, or a
 * selectable invite row. The displayed list starts as the constructor list, which is also kept as
 * originalList. The filter rebuilds the displayed list from originalList plus existUserList and
 * myFriendList, inserting synthetic header DTOs, and publishResults swaps it in. Clicks go through
 * OnClickListenerApp, to onClickCallback for headers and invite rows, or to onClickCallbackType
 * with an action string for card rows, so callers set those callbacks and fill the two extra lists
 * before filtering.
 */
package com.it.squads.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.it.squads.R
import com.it.squads.dto.UserDTO
import com.it.squads.roundview.RoundLinearLayout
import com.it.squads.roundview.RoundTextView
import com.it.squads.roundview.RoundedImageView
import com.it.squads.util.AppSession
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.Utilities

/**
 * Items are typed Any, but getItemViewType, onBindViewHolder and the filter all cast them to
 * UserDTO, so every element of list, originalList, existUserList and myFriendList must be a
 * UserDTO.
 */
class InviteFriendAdapter(internal val activity: Activity, list: ArrayList<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The list being displayed; only the filter's publishResults replaces it after construction.
     */
    var list: ArrayList<Any>
        private set

    /**
     * Searched only by the filter, so these users appear only after a filter pass, at most 3 at a
     * time under the "exist_user" header.
     */
    var existUserList = ArrayList<Any>()
    var myFriendList = ArrayList<Any>()

    /**
     * Holds the same reference as the constructor list, so changes the caller makes to that list
     * are seen by later filter passes; the filter only reads it.
     */
    private val originalList: ArrayList<Any>
    /**
     * The single filter instance handed out by the filter property.
     */
    private val myFilter = MyFilter()
    /**
     * Receives header "See All" taps and invite row taps, with the row's adapter position.
     */
    var onClickCallback: OnClickListenerApp.OnClickCallback? = null
    /**
     * Receives card row taps, with the adapter position and an action string such as "image",
     * "deleted" or "new_message".
     */
    var onClickCallbackType: OnClickListenerApp.OnClickCallbackType? = null

    init {
        this.list = list
        this.originalList = list
    }

    /**
     * viewType comes from getItemViewType; EXIST_USER and MY_FRIEND share the item_add_friend
     * layout, and any value other than the three constants gets the item_user invite row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            InviteFriendAdapter.HEADER -> HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.invite_friend_list_header, parent, false))
            EXIST_USER, InviteFriendAdapter.MY_FRIEND -> ExistUserViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_add_friend, parent, false))
            else -> MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_user, parent, false))
        }

    }

    /**
     * Binding runs inside one try block, so a failed cast or lookup is printed and the rest of
     * that row keeps what the recycled holder showed before.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        try {
            val userDTO = list[position] as UserDTO
            when (userDTO.viewType) {
                InviteFriendAdapter.HEADER -> {
                    val headerViewHolder = holder as HeaderViewHolder
                    // The header's id picks its title: "my_friend", "exist_user", and any other
                    // id, such as the invite string the filter stores, gives the invite title.
                    if (userDTO.id == "my_friend") {
                        headerViewHolder.tvHeader.text = activity.resources.getString(R.string.friends)
                    } else if (userDTO.id == "exist_user") {
                        headerViewHolder.tvHeader.text = activity.resources.getString(R.string.contacts_using_squads)
                    } else {
                        headerViewHolder.tvHeader.text = activity.resources.getString(R.string.invite_friends_to_squads)
                    }
                    // Only the existing-user and friend headers built by the filter set isSeeAll,
                    // so only they show "See All".
                    if (userDTO.isSeeAll) {
                        headerViewHolder.tvSeeAll.visibility = View.VISIBLE
                        headerViewHolder.tvSeeAll.setOnClickListener(OnClickListenerApp(headerViewHolder.adapterPosition, onClickCallback))
                    } else {
                        headerViewHolder.tvSeeAll.visibility = View.GONE
                    }
                }

                EXIST_USER -> {
                    val existUserViewHolder = holder as ExistUserViewHolder
                    existUserViewHolder.tvName.text = Utilities.upperCaseFirst(userDTO.firstName + " " + userDTO.lastName)
                    existUserViewHolder.tvMutualFriend.visibility = View.GONE
                    existUserViewHolder.rtvAddFriend.visibility = View.VISIBLE
                    existUserViewHolder.itemView.tag = userDTO.id
                    existUserViewHolder.rtvAddFriend.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    // The add callback fires only when isSent is "no", ignoring
                                    // case; for any other value the tap does nothing.
                                    if (userDTO.isSent.equals("no", true)) {
                                        // adapterPosition is read at tap time, not bind time, so
                                        // the callback gets the row's current position even if
                                        // items moved after binding.
                                        OnClickListenerApp(existUserViewHolder.adapterPosition, onClickCallbackType, "add_fremd").onClick(v)
                                    }

                                }

                            })
                    existUserViewHolder.rtvPending.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    OnClickListenerApp(existUserViewHolder.adapterPosition, onClickCallbackType, "deleted").onClick(v)
                                }

                            })


                    existUserViewHolder.rivImage.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    OnClickListenerApp(existUserViewHolder.adapterPosition, onClickCallbackType, "image").onClick(v)
                                }

                            })

                    if (!userDTO.imageList.isEmpty()) {
                        // The URL is the session's userImage prefix followed by the first entry of
                        // imageList; if the session's urls is null, the `!!` throws and the outer
                        // catch handles it.
                        val url = StringBuilder().append(AppSession.getInstance(activity).urls!!.userImage).append(userDTO.imageList[0].image).toString()
                        Glide.with(activity)
                                .load(url)
                                .override(existUserViewHolder.rivImage.measuredWidth, existUserViewHolder.rivImage.measuredHeight)
                                .error(R.drawable.img_profile_default)
                                .placeholder(R.drawable.img_profile_default)
                                .into(existUserViewHolder.rivImage)
                    } else {
                        existUserViewHolder.rivImage.setImageResource(R.drawable.img_profile_default)
                    }
                    // "yes" (any case) swaps the add button for the pending button, whose tap
                    // sends "deleted"; any other value shows the add button.
                    if (userDTO.isSent.equals("yes", true)) {
                        existUserViewHolder.rtvAddFriend.visibility = View.GONE
                        existUserViewHolder.rtvPending.visibility = View.VISIBLE

                    } else {
                        existUserViewHolder.rtvAddFriend.visibility = View.VISIBLE
                        existUserViewHolder.rtvPending.visibility = View.GONE
                    }
                    // Zero hides the line; otherwise the noun is pluralised, so 1 gives "1 mutual
                    // friend" and 4 gives "4 mutual friends".
                    if (userDTO.mutualFriend == 0) {
                        existUserViewHolder.tvMutualFriend.visibility = View.GONE
                    } else {
                        existUserViewHolder.tvMutualFriend.visibility = View.VISIBLE
                        if (userDTO.mutualFriend > 1)
                            existUserViewHolder.tvMutualFriend.text = "${userDTO.mutualFriend} mutual friends"
                        else
                            existUserViewHolder.tvMutualFriend.text = "${userDTO.mutualFriend} mutual friend"
                    }
                }
                // Friend rows reuse the card layout, relabel the add button as send message, and
                // hide the pending and mutual-friend views.
                InviteFriendAdapter.MY_FRIEND -> {
                    val existUserViewHolder = holder as ExistUserViewHolder
                    existUserViewHolder.tvName.text = Utilities.upperCaseFirst(userDTO.firstName + " " + userDTO.lastName)
                    existUserViewHolder.itemView.tag = userDTO.id
                    existUserViewHolder.rtvPending.visibility = View.GONE
                    existUserViewHolder.tvMutualFriend.visibility = View.GONE
                    existUserViewHolder.rtvAddFriend.text = activity.resources.getString(R.string.send_message)
                    existUserViewHolder.rtvAddFriend.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    OnClickListenerApp(existUserViewHolder.adapterPosition, onClickCallbackType,"new_message").onClick(v)

                                }

                            })
                    existUserViewHolder.rivImage.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    OnClickListenerApp(existUserViewHolder.adapterPosition, onClickCallbackType,"image").onClick(v)
                                }

                            })
                    if (!userDTO.imageList.isEmpty()) {
                        val url = StringBuilder().append(AppSession.getInstance(activity).urls!!.userImage).append(userDTO.imageList[0].image).toString()
                        Glide.with(activity)
                                .load(url)
                                .override(existUserViewHolder.rivImage.measuredWidth, existUserViewHolder.rivImage.measuredHeight)
                                .error(R.drawable.img_profile_default)
                                .placeholder(R.drawable.img_profile_default)
                                .into(existUserViewHolder.rivImage)
                    } else {
                        existUserViewHolder.rivImage.setImageResource(R.drawable.img_profile_default)
                    }
                }
                else -> {
                    val myViewHolder = holder as MyViewHolder
                    myViewHolder.itemView.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    // Selection is toggled on the DTO object itself, which is also
                                    // held in originalList, so it survives later filter passes.
                                    userDTO.isSelected = !userDTO.isSelected
                                    notifyItemChanged(position)
                                    OnClickListenerApp(myViewHolder.adapterPosition, onClickCallback).onClick(v)
                                }

                            })
                    // INVISIBLE hides the photo but keeps its space, and the initial badge is
                    // drawn in its place.
                    myViewHolder.rIvItem.setVisibility(View.INVISIBLE)
                    myViewHolder.tvMobileNo.setVisibility(View.VISIBLE)
                    myViewHolder.rtvItem.setVisibility(View.VISIBLE)
                    // An empty first name has no initial; show the "Unknown" initial instead
                    myViewHolder.rtvItem.setText(if (userDTO.firstName.isEmpty()) "U" else Utilities.upperCaseFirst(userDTO.firstName[0].toString()))
                    // Badge colour alternates by adapter position, so position 4 is light and 5 is
                    // dark; because headers and other sections count toward the position, a
                    // contact's colour can change after filtering.
                    if (position % 2 == 0)
                        myViewHolder.rtvItem.delegate.setBackgroundColor(ContextCompat.getColor(activity, R.color.gradient_light))
                    else
                        myViewHolder.rtvItem.delegate.setBackgroundColor(ContextCompat.getColor(activity, R.color.gradient_dark))
                    myViewHolder.tvName.text = if (userDTO.firstName.isEmpty()) "Unknown" else Utilities.upperCaseFirst(userDTO.firstName + " " + userDTO.lastName)
                    // A contact whose first name equals its mobile number is shown as "Unknown"
                    // with a "U" badge, overriding the text set just above.
                    if (userDTO.mobileNumber == userDTO.firstName) {
                        myViewHolder.tvName.text = "Unknown"
                        myViewHolder.rtvItem.text = "U"
                    } else {
                        Utilities.upperCaseFirst(userDTO.firstName + " " + userDTO.lastName)
                    }
                    // The number is shown with a trailing space appended.
                    myViewHolder.tvMobileNo.text = userDTO.mobileNumber + " "
                    myViewHolder.itemView.tag = userDTO.id
                    // The check icon is always visible; isSelected only picks the ticked or blank
                    // image.
                    if (userDTO.isSelected) {
                        myViewHolder.ivCheck.setVisibility(View.VISIBLE)
                        myViewHolder.ivCheck.setImageResource(R.drawable.ic_tick_category)
                    } else
                        if (!userDTO.isSelected) {
                            myViewHolder.ivCheck.setVisibility(View.VISIBLE)
                            myViewHolder.ivCheck.setImageResource(R.drawable.ic_blank_categor)
                        }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The type is read straight from the DTO; the filter overwrites it to EXIST_USER or MY_FRIEND
     * for matched entries, while originalList entries keep whatever viewType they were given.
     */
    override fun getItemViewType(position: Int): Int {
        val userDTO = list[position] as UserDTO
        return userDTO.viewType
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Callers run a search with filter.filter(text); the results arrive through publishResults.
     */
    val filter: Filter get() {
        return myFilter
    }

    private inner class MyFilter : Filter() {

        // Builds the sections: existing users and friends are capped at 3 matches each, invites are not
        override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
            // A DTO matches when the query is a case-insensitive substring of its mobile number or
            // of "first last"; an empty query is a substring of every string, so it matches every
            // entry.
            val query = constraint.toString()
            val filterResults = Filter.FilterResults()

            val tempExistUsers = ArrayList<Any>()
            for (i in existUserList.indices) {
                val userDTO = existUserList[i] as UserDTO
                val name = userDTO.firstName + " " + userDTO.lastName
                if (userDTO.mobileNumber.contains(query, ignoreCase = true) || name.contains(query, ignoreCase = true)) {
                    // The size check runs before adding, so the fourth match ends the loop and the
                    // section never holds more than 3 users.
                    if (tempExistUsers.size >= 3) {
                        break
                    }
                    // viewType is written onto the shared DTO, which is what later makes
                    // getItemViewType return EXIST_USER for it.
                    userDTO.viewType = InviteFriendAdapter.EXIST_USER
                    tempExistUsers.add(userDTO)
                }
            }
            val filteredList = ArrayList<Any>()
            // Invite matches are not capped and keep their existing viewType.
            for (i in originalList.indices) {
                val userDTO = originalList[i] as UserDTO
                val name = userDTO.firstName + " " + userDTO.lastName
                if (userDTO.mobileNumber.contains(query, ignoreCase = true) || name.contains(query, ignoreCase = true))
                    filteredList.add(userDTO)
            }

            // Assembly order matters: the invite header goes to index 0, then the existing-user
            // block is inserted at index 0 ahead of it, and friends are appended last. With 5
            // matching existing users, 2 invites and 1 friend, the result is header, 3 users,
            // header, 2 invites, header, 1 friend, which is 10 items.
            if (filteredList.isNotEmpty()) {
                val userDTO = UserDTO()
                userDTO.viewType = InviteFriendAdapter.HEADER
                // The id is the resource text rather than a fixed key, so onBindViewHolder treats
                // it as "any other id" and shows the invite title.
                userDTO.id = activity.resources.getString(R.string.invite_friends_to_squads)
                filteredList.add(0, userDTO)
            }
            if (tempExistUsers.isNotEmpty()) {
                val userDTO = UserDTO()
                userDTO.viewType = InviteFriendAdapter.HEADER
                userDTO.id = "exist_user"
                userDTO.isSeeAll = true
                tempExistUsers.add(0, userDTO)
                // addAll at index 0 places this header and its users before the invite section.
                filteredList.addAll(0, tempExistUsers)
            }

            val tempMyFriend = ArrayList<Any>()
            for (i in myFriendList.indices) {
                val userDTO = myFriendList[i] as UserDTO
                val name = userDTO.firstName + " " + userDTO.lastName
                if (userDTO.mobileNumber.contains(query, ignoreCase = true) || name.contains(query, ignoreCase = true)) {
                    if (tempMyFriend.size >= 3) {
                        break
                    }
                    // Same rule as the existing users: at most 3 friends, each retyped on the
                    // shared DTO.
                    userDTO.viewType = InviteFriendAdapter.MY_FRIEND
                    tempMyFriend.add(userDTO)
                }
            }
            if (tempMyFriend.isNotEmpty()) {
                val userDTO = UserDTO()
                userDTO.viewType = InviteFriendAdapter.HEADER
                userDTO.id = "my_friend"
                userDTO.isSeeAll = true
                tempMyFriend.add(0, userDTO)
                // Appended after everything else, so the friends section always comes last.
                filteredList.addAll(tempMyFriend)
            }

            // The count includes the synthetic header rows, not just matched users.
            filterResults.values = filteredList
            filterResults.count = filteredList.size
            return filterResults
        }

        /**
         * Replaces the displayed list with the new one and rebinds everything; if the cast fails,
         * the error is printed and the previous list stays on screen.
         */
        override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
            try {
                list = results.values as ArrayList<Any>
                notifyDataSetChanged()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Holder for card rows; onBindViewHolder uses it for both EXIST_USER and MY_FRIEND.
     */
    inner class ExistUserViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rivImage: RoundedImageView
        val tvName: TextView
        val tvMutualFriend: TextView
        val rtvAddFriend: TextView
        val rtvPending: RoundTextView

        init {
            rivImage = view.findViewById(R.id.rivImageFriend)
            tvName = view.findViewById(R.id.tvName)
            tvMutualFriend = view.findViewById(R.id.tvMutualFriend)
            rtvAddFriend = view.findViewById(R.id.rtvAddFriend)
            rtvPending = view.findViewById(R.id.rtvPending)
        }
    }


    /**
     * Holder for invite rows: initial badge, name, number and selection check.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rllItem: RoundLinearLayout
        val rIvItem: RoundedImageView
        val rtvItem: RoundTextView
        val tvName: TextView
        val tvMobileNo: TextView
        val ivCheck: ImageView

        init {
            rllItem = view.findViewById(R.id.rllItem)
            rIvItem = view.findViewById(R.id.rIvItem)
            rtvItem = view.findViewById(R.id.rtvItem)
            tvName = view.findViewById(R.id.tvName)
            tvMobileNo = view.findViewById(R.id.tvMobileNo)
            ivCheck = view.findViewById(R.id.ivCheck)
        }
    }

    /**
     * Holder for section headers: title plus an optional "See All" link.
     */
    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvHeader: TextView
        val tvSeeAll: TextView

        init {
            tvHeader = view.findViewById(R.id.tvHeader)
            tvSeeAll = view.findViewById(R.id.tvSeeAll)
        }
    }

    /**
     * viewType values stored on UserDTO; any other value binds as an invite row.
     */
    companion object {
        const val HEADER = 1
        const val EXIST_USER = 2
        const val MY_FRIEND = 3
    }
}
