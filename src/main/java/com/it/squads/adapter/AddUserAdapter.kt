/*
 * Renders UserDTO entries as selectable rows in a RecyclerView, in one of two layouts chosen by
 * type: the empty type shows a profile image and an in-squad badge, while "invite" shows the
 * mobile number and a coloured initial. A row click flips the item's isSelected flag, redraws that
 * row and then forwards the click to the registered callback. The name search runs through
 * MyFilter, which scans originalList and swaps the matches into list, so item counts and binding
 * follow the latest search.
 */
package com.it.squads.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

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

import java.util.Locale

/**
 * selectedList holds the user ids whose rows show the checkmark in the default layout; type picks
 * the row layout described above.
 */
class AddUserAdapter(private val activity: Activity, list: List<Any>, val selectedList: List<String> = ArrayList(), val type: String = "")
    : RecyclerView.Adapter<AddUserAdapter.MyViewHolder>() {

    var list: ArrayList<Any> = list as ArrayList<Any>
    /**
     * Filtering reads from this reference, so each new search starts from the full data rather
     * than from the previous search's matches.
     */
    private val originalList: List<Any> = list

    private var onClickCallback: OnClickListenerApp.OnClickCallback? = null

    private val myFilter: MyFilter = MyFilter()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_add_category_user, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            val dto: UserDTO = list[position] as UserDTO

            // The listener is reattached on every bind so that it closes over this row's dto.
            holder.itemView.setOnClickListener {
                if (type.isEmpty()) {
                    dto.isSelected = !dto.isSelected
                    notifyItemChanged(position)
                } else if (type == "invite") {
                    dto.isSelected = !dto.isSelected
                    notifyItemChanged(position)
                }
                // Uses the holder's current adapter position, which follows later insertions and
                // removals, whereas position is fixed at bind time.
                OnClickListenerApp(holder.adapterPosition, onClickCallback).onClick(it)
            }

            if (type.isEmpty()) {
                dto.isSelected = !dto.isSelected
                // In the default layout the checkmark state is taken from selectedList on every
                // bind, so a user whose id is in selectedList shows checked each time the row is
                // rebound.
                dto.isSelected = selectedList.contains(dto.id)
                if (dto.imageList.isNotEmpty()) {
                    holder.rIvItem.visibility = View.VISIBLE
                    holder.rtvItem.visibility = View.INVISIBLE
                    // The image URL is the session's userImage base plus the first image's path,
                    // and the default profile drawable shows while loading and on error.
                    Glide.with(activity).load(AppSession.getInstance(activity).urls!!.userImage + dto.imageList[0].image).override(holder.rIvItem.measuredWidth, holder.rIvItem.measuredHeight).error(R.drawable.img_profile_default).placeholder(R.drawable.img_profile_default).into(holder.rIvItem)
                } else holder.rIvItem.setImageResource(R.drawable.img_profile_default)

                if (dto.inSquad.lowercase(Locale.getDefault()) == "yes") {
                    holder.tvInSquad.text = "In a Squad"
                    holder.tvInSquad.visibility = View.VISIBLE
                    holder.llInSquad.visibility = View.VISIBLE
                } else {
                    holder.tvInSquad.text = ""
                    holder.tvInSquad.visibility = View.GONE
                    holder.llInSquad.visibility = View.GONE
                }
            } else if (type == "invite") {
                holder.tvMobileNo.text = dto.mobile
                holder.rIvItem.visibility = View.INVISIBLE
                holder.tvMobileNo.visibility = View.VISIBLE
                holder.rtvItem.visibility = View.VISIBLE
                // An empty firstName throws here, and the catch below only logs it, so the row's
                // remaining views keep whatever the recycled holder last showed.
                holder.rtvItem.text = dto.firstName[0].toString()
                // Colours cycle with position, so row 13 takes entry 3 of chat_colors.
                holder.rtvItem.getDelegate().backgroundColor = (activity.resources.getIntArray(R.array.chat_colors))[position % 10]

            }


            holder.tvName.text = Utilities.upperCaseFirst(dto.firstName.toString())
            holder.itemView.tag = dto.id
            // The checkmark follows isSelected for every type, including types that match neither
            // layout.
            if (dto.isSelected) {
                holder.ivCheck.visibility = View.VISIBLE
            } else {
                holder.ivCheck.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun setOnClickCallback(onClickCallback: OnClickListenerApp.OnClickCallback) {
        this.onClickCallback = onClickCallback
    }

    /**
     * Removes from the list currently shown, which after a search is the filtered copy.
     */
    fun removeItem(position: Int) {
        list.removeAt(position)
        notifyItemRemoved(position)
    }

    fun getFilter(): Filter {
        return myFilter
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rllItem: RoundLinearLayout

        val rIvItem: RoundedImageView

        val rtvItem: RoundTextView

        val tvName: TextView

        val tvMobileNo: TextView

        val tvInSquad: TextView

        val ivCheck: ImageView

        val llInSquad: LinearLayout


        init {
            rllItem = view.findViewById(R.id.rllItem)
            rIvItem = view.findViewById(R.id.rIvItem)
            rtvItem = view.findViewById(R.id.rtvItem)
            tvName = view.findViewById(R.id.tvName)
            tvMobileNo = view.findViewById(R.id.tvMobileNo)
            tvInSquad = view.findViewById(R.id.tvInSquad)
            ivCheck = view.findViewById(R.id.ivCheck)
            llInSquad = view.findViewById(R.id.llInSquad)
        }
    }

    private inner class MyFilter : Filter() {
        /**
         * Android runs this on a worker thread. Matching is a case-insensitive substring test on
         * firstName, so an empty constraint keeps every user and "an" keeps both "Dana" and
         * "Andrew".
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val filterString = constraint.toString().lowercase(Locale.getDefault())
            val results = FilterResults()
            val count = originalList.size
            val filteredList = ArrayList<Any>(count)

            if (count > 0) {
                for (i in 0 until count) {
                    val dto = originalList[i] as UserDTO

                    if (dto.firstName.lowercase(Locale.getDefault()).contains(filterString)) {
                        filteredList.add(dto)
                    }
                }
            }

            results.values = filteredList
            results.count = filteredList.size
            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            try {
                // Only a failed filtering pass (no values) keeps showing the previous results; a
                // search with no matches shows an empty list.
                if (results.values == null) {
                    return
                }
                // Runs on the UI thread, and because the whole list is replaced,
                // notifyDataSetChanged redraws every row.
                list = results.values as ArrayList<Any>
                notifyDataSetChanged()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
