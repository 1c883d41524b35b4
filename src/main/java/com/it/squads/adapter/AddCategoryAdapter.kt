/*
 * Shows category rows (name, round image and check mark) in a RecyclerView and narrows them by a
 * text query. Binding reads each element as a UtilityDTO, marks the row whose id equals
 * selectedItem.id and sends taps to the callback from setOnClickCallback. The filter always
 * searches originalList and then swaps a new ArrayList into `list`, which getItemCount and binding
 * read from. removeItem deletes from whatever `list` currently holds and animates that one row.
 */
package com.it.squads.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.it.squads.R
import com.it.squads.dto.UtilityDTO
import com.it.squads.roundview.RoundLinearLayout
import com.it.squads.roundview.RoundedImageView
import com.it.squads.util.AppSession
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.Utilities

class AddCategoryAdapter(
    activity: Activity,
    list: List<Any>
) : RecyclerView.Adapter<AddCategoryAdapter.MyViewHolder>(){

    private var activity: Activity? = activity
    /**
     * This is a cast, not a copy, so until a filter result replaces it, this is the same object as
     * originalList and removeItem shrinks both.
     */
    var list: ArrayList<Any> = list as ArrayList<Any>
    /**
     * Only its id is read here: on bind, the row whose dto.id equals it shows the check mark.
     */
    var selectedItem: UtilityDTO = UtilityDTO()
    private val originalList: List<Any> = list
    private var onClickCallback: OnClickListenerApp.OnClickCallback? = null
    private val myFilter = MyFilter()

    fun setOnClickCallback(onClickCallback: OnClickListenerApp.OnClickCallback) {
        this.onClickCallback = onClickCallback
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rllItem = view.findViewById<RoundLinearLayout>(R.id.rllItem)
        val rIvItem = view.findViewById<RoundedImageView>(R.id.rIvItem)
        val tvName = view.findViewById<TextView>(R.id.tvName)
        val ivCheck = view.findViewById<ImageView>(R.id.ivCheck)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_add_category_user, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            val dto = list[position] as UtilityDTO

            // The check shows at once on tap, but the next bind resets it from selectedItem, so it
            // lasts only if selectedItem is changed to this row. adapterPosition is read at click
            // time, so it stays correct after removals shift rows.
            holder.itemView.setOnClickListener { view ->
                holder.ivCheck.visibility = View.VISIBLE
                OnClickListenerApp(
                    holder.adapterPosition,
                    onClickCallback
                ).onClick(view)
            }

            holder.tvName.text = Utilities.upperCaseFirst(dto.categoryName)

            holder.itemView.tag = dto.id

            holder.ivCheck.visibility = if (selectedItem.id == dto.id) View.VISIBLE else View.GONE

            holder.rIvItem.visibility = View.VISIBLE

            // A non-empty image name is appended to the session's category base URL. An empty one
            // skips the request and shows the default circle.
            if (dto.image.isNotEmpty()) {
                Glide.with(activity!!)
                    .load(AppSession.getInstance(activity!!).urls!!.category + dto.image)
                    .override(holder.rIvItem.measuredWidth, holder.rIvItem.measuredHeight)
                    .error(R.drawable.default_circle)
                    .placeholder(R.drawable.default_circle)
                    .into(holder.rIvItem)
            } else {
                holder.rIvItem.setImageResource(R.drawable.default_circle)
            }

        } catch (e: Exception) {
            // A failed cast or setup step is only logged, and the row keeps whatever a previous
            // bind left on the recycled holder.
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun removeItem(position: Int) {
        list.removeAt(position)
        notifyItemRemoved(position)
    }

    @Suppress("UNCHECKED_CAST")
    private inner class MyFilter : Filter() {
        override fun performFiltering(charSequence: CharSequence): FilterResults {
            // Matching is a case-insensitive substring test on categoryName, so the query "SP"
            // matches "Sports". An empty query matches every item and restores the full list.
            val charStr = charSequence.toString().toLowerCase()
            val filterResults = FilterResults()

            val filteredList = ArrayList<Any>(originalList.size)

            if (originalList.isNotEmpty()) {
                // Because the search runs over originalList rather than `list`, widening a query
                // from "spo" to "sp" brings back rows that the narrower filter dropped.
                for (p in originalList) {
                    val dto = p as UtilityDTO
                    if (dto.categoryName.toLowerCase().contains(charStr))
                        filteredList.add(dto)
                }
            }

            filterResults.values = filteredList
            filterResults.count = filteredList.size
            return filterResults
        }

        override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
            try {
                // Only a failed filtering pass (no values) leaves the list on screen unchanged; no
                // match shows an empty list.
                if (filterResults.values == null) {
                    return
                }
                // This replaces the reference rather than copying into the old list, so
                // originalList keeps the full set.
                list = filterResults.values as ArrayList<Any>

                notifyDataSetChanged()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun getFilter(): Filter {
        return myFilter
    }
}
