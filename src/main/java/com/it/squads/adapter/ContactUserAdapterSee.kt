/*
 * Shows a list of people as add-friend rows, each bound from a UserDTO in the caller's list.
 * onBindViewHolder fills in the name, photo and mutual-friend count, and uses isSent to pick
 * either the add button or the pending button. Taps on the add button, the pending button and the
 * photo each build an OnClickListenerApp with the row's position and a tag string, and pass the
 * click to the callback stored by setOnClickCallback. removeItem takes rows out of that same
 * shared list.
 */
package com.it.squads.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.it.squads.R
import com.it.squads.dto.UserDTO
import com.it.squads.roundview.RoundTextView
import com.it.squads.roundview.RoundedImageView
import com.it.squads.util.AppSession
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.Utilities

/**
 * The adapter keeps the caller's own ArrayList, not a copy, so removeItem changes the list the
 * caller holds; each item is cast to UserDTO only when it is bound.
 */
class ContactUserAdapterSee(private val activity: Activity, val list: ArrayList<Any>) :
    RecyclerView.Adapter<ContactUserAdapterSee.MyViewHolder>() {

    /**
     * Stays null until setOnClickCallback is called; the click listeners read it when tapped, so a
     * callback set later still reaches rows that were already bound.
     */
    private var onClickCallback: OnClickListenerApp.OnClickCallbackType? = null
    inner class MyViewHolder(views: View) : RecyclerView.ViewHolder(views) {

        val tvName: TextView = views.findViewById(R.id.tvName)
        val rivImage: RoundedImageView = views.findViewById(R.id.rivImageFriend)
        val tvMutualFriend: TextView = views.findViewById(R.id.tvMutualFriend)
        val rtvAddFriend: TextView = views.findViewById(R.id.rtvAddFriend)
        val rtvPending: RoundTextView = views.findViewById(R.id.rtvPending)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_add_friend, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            // An entry that is not a UserDTO throws ClassCastException here; the catch at the end
            // prints it, and the recycled row keeps whatever it showed before.
            val user: UserDTO = list[position] as UserDTO
            holder.tvName.text = Utilities.upperCaseFirst("${user.firstName} ${user.lastName}")
            holder.tvMutualFriend.visibility = View.GONE
            holder.rtvAddFriend.visibility = View.VISIBLE
            holder.itemView.tag = user.id

            holder.rtvAddFriend.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    // Only "no", in any letter case, passes the tap on; the button is shown for
                    // any isSent other than "yes", so other values show it but ignore taps.
                    if (user.isSent.toLowerCase() == "no"){
                        // adapterPosition is read at tap time, not bind time, so the index stays
                        // correct after removeItem shifts rows; it is NO_POSITION (-1) if the row
                        // is already being removed.
                        OnClickListenerApp(holder.adapterPosition,onClickCallback,"add_fremd").onClick(v)
                    }
                }

            })

            holder.rtvPending.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    OnClickListenerApp(holder.adapterPosition,onClickCallback,"deleted").onClick(v)
                }

            })

            holder.rivImage.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    OnClickListenerApp(holder.adapterPosition,onClickCallback,"image").onClick(v)
                }

            })

            if (user.imageList.isNotEmpty()) {
                // The URL joins the session's userImage base with the first image's name; if urls
                // is null, the !! throws and the catch below handles it.
                Glide.with(activity)
                    .load("${AppSession.getInstance(activity).urls!!.userImage}${user.imageList[0].image}")
                    .override(holder.rivImage.measuredWidth,holder.rivImage.measuredHeight)
                    .error(R.drawable.img_profile_default)
                    .placeholder(R.drawable.img_profile_default)
                    .into(holder.rivImage)
            }else{
                holder.rivImage.setImageResource(R.drawable.img_profile_default)
            }

            // This replaces the visibility set earlier in this method; the check ignores case, so
            // "YES" also shows the pending button.
            if(user.isSent.toLowerCase()=="yes"){
                holder.rtvAddFriend.visibility= View.GONE
                holder.rtvPending.visibility= View.VISIBLE
            }else{
                holder.rtvAddFriend.visibility= View.VISIBLE
                holder.rtvPending.visibility= View.GONE
            }

            if (user.mutualFriend == 0) {
                holder.tvMutualFriend.visibility = View.GONE
            } else {
                holder.tvMutualFriend.visibility = View.VISIBLE
                // Zero hides the label, 3 gives "3 mutual friends" and 1 gives "1 mutual friend".
                if (user.mutualFriend > 1) {
                    holder.tvMutualFriend.text = "${user.mutualFriend} mutual friends"
                } else {
                    holder.tvMutualFriend.text = "${user.mutualFriend} mutual friend"
                }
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
     * Change the list and notify in that order, so RecyclerView animates only this row; a position
     * out of range throws IndexOutOfBoundsException.
     */
    fun removeItem(position: Int) {
        list.removeAt(position)
        notifyItemRemoved(position)
    }
}
