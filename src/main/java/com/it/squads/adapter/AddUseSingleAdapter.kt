/*
 * Shows users as round avatars, each with a first name and a remove badge. Every item is cast to
 * UserDTO. Clicks go through OnClickListenerApp, which gets the row's current adapter position and
 * the callback set with setOnClickCallback. The badge is hidden for the user whose id matches the
 * session user. The avatar loads the first image path, added to the session's userImage base URL.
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
import com.it.squads.roundview.RoundedImageView
import com.it.squads.util.AppSession
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.Utilities

class AddUseSingleAdapter(private var activity: Activity, list: List<Any>) : RecyclerView.Adapter<AddUseSingleAdapter.MyViewHolder>() {
    var list: ArrayList<Any> = ArrayList()
    private val originalList: List<Any>
    private var type: String = ""
    private var selectedItem: String = ""
    private var onClickCallback: OnClickListenerApp.OnClickCallback? = null

    init {
        // The list passed in must be an ArrayList at runtime or this cast throws; the adapter and
        // the caller share one list object.
        this.list = list as ArrayList<Any>
        originalList = this.list
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val rIvItem: RoundedImageView = view.findViewById(R.id.rIvItem)
        val tvName: TextView = view.findViewById(R.id.tvName)
        val rivRemove: RoundedImageView = view.findViewById(R.id.rivRemove)


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_user_round, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            val dto = list[position] as UserDTO

            // Position and callback are read when the item is clicked
            holder.itemView.setOnClickListener { view ->
                OnClickListenerApp(holder.adapterPosition, onClickCallback).onClick(view)
            }

            // The user id is stored on the row view, which is the view that reaches the click
            // callback through OnClickListenerApp.
            holder.itemView.tag = dto.id
            holder.tvName.text = Utilities.upperCaseFirst(dto.firstName)

            // Both the session user and its urls are forced non-null; if either is null, the
            // exception is caught below and the row is left partly bound.
            if (dto.id == AppSession.getInstance(activity).user!!.id) {
                holder.rivRemove.visibility = View.GONE
            } else holder.rivRemove.visibility = View.VISIBLE

            // The first image decides the avatar; an empty imageList gets the default.
            if (dto.imageList.isNotEmpty() && dto.imageList.get(0).image.length > 0) {
                // The default profile image serves as the placeholder while loading and as the
                // fallback on a load error.
                Glide.with(activity)
                        .load(AppSession.getInstance(activity).urls!!.userImage + dto.imageList.get(0).image)
                        .override(holder.rIvItem.measuredWidth, holder.rIvItem.measuredHeight)
                        .error(R.drawable.img_profile_default).placeholder(R.drawable.img_profile_default)
                        .into(holder.rIvItem)
            } else {
                // The image is set explicitly so a recycled holder does not keep another user's
                // avatar when this user has no image.
                holder.rIvItem.setImageResource(R.drawable.img_profile_default)

            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun setOnClickCallback(onClickCallback: OnClickListenerApp.OnClickCallback) {
        this.onClickCallback = onClickCallback
    }

    fun setSelectedItem(selectedItem: String) {
        this.selectedItem = selectedItem
    }

    fun setType(type: String) {
        this.type = type
    }

    /**
     * The position must be inside list or removeAt throws; notifyItemRemoved lets RecyclerView
     * animate the single removal instead of rebinding every row.
     */
    fun removeItem(position: Int) {
        list.removeAt(position)
        notifyItemRemoved(position)
    }

}
