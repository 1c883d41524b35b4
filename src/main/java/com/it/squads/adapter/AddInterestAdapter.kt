/*
 * Shows interest entries as round chips that the user toggles on and off, and filters them by a
 * text query. Each item is cast to UtilityDTO. A click flips the item's isChecked flag and redraws
 * that row. Binding draws a checked chip filled with a check icon and an unchecked chip as an
 * outline. The filter searches originalList by name and, when results are published, replaces list
 * with the matches, so the checked state kept on the shared DTO objects stays through filtering.
 */
package com.it.squads.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter

import androidx.recyclerview.widget.RecyclerView

import com.it.squads.R
import com.it.squads.dto.UtilityDTO
import com.it.squads.roundview.RoundTextView
import com.it.squads.util.Utilities

class AddInterestAdapter(private var activity: Activity, list: List<Any>, val showIcon: Boolean = false) : RecyclerView.Adapter<AddInterestAdapter.MyViewHolder>() {
    var list: ArrayList<Any> = ArrayList()
    private var type: String = ""
    private var myFilter: MyFilter? = null
    private val originalList: List<Any>

    init {
        // The list passed in must be an ArrayList at runtime or this cast throws; the cast does
        // not copy, so the adapter and the caller share one list object.
        this.list = list as ArrayList<Any>
        // originalList starts as the same object as list, so removeItem shrinks the filter's
        // source too until publishResults points list at a new ArrayList.
        originalList = this.list
        myFilter = MyFilter()
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rllItem: RoundTextView = view.findViewById(R.id.rllItem)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_interest_add, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            val dto = list[position] as UtilityDTO

            holder.itemView.setOnClickListener {

                // The flag is toggled on the DTO itself, which originalList also holds, so the
                // choice survives a later filter pass; notifyItemChanged reruns onBindViewHolder
                // to redraw the row.
                dto.isChecked = !dto.isChecked
                notifyItemChanged(holder.adapterPosition)
            }
            val interestName = Utilities.upperCaseFirst(dto.name)
            holder.rllItem.text = interestName

            // Each branch sets the fill, the stroke and the right-hand drawable, so a recycled
            // holder never keeps styling left from a row in the other state.
            if (dto.isChecked) {
                holder.rllItem.delegate.backgroundColor = activity.resources.getColor(R.color.colorPrimary)
                holder.rllItem.setCompoundDrawablesWithIntrinsicBounds(null, null, activity.resources.getDrawable(R.drawable.ic_white_check), null)
                holder.rllItem.delegate.strokeWidth = activity.resources.getDimension(R.dimen.dp0).toInt()
            } else if (!dto.isChecked) {
                holder.rllItem.delegate.backgroundColor = activity.resources.getColor(R.color.white)
                holder.rllItem.delegate.strokeWidth = activity.resources.getDimension(R.dimen.dp_dot_5).toInt()
                holder.rllItem.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            }


        } catch (ex: Exception) {
            // A bad cast or failed bind only prints the trace, leaving the row with whatever the
            // recycled holder last displayed.
            ex.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun removeItem(position: Int) {
        list.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Returns the single MyFilter created in init; callers run filter(query) on it to narrow the
     * list.
     */
    val filter: Filter get() {
        return myFilter!!
    }


    private inner class MyFilter : Filter() {

        /**
         * Android's Filter calls this on a worker thread and publishResults on the UI thread, so
         * this method only builds the result list and never touches list.
         */
        override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
            // We implement here the filter logic
            val constraint = constraint.toString()
            val lowerString = constraint.toLowerCase()
            val results = FilterResults()
            val count = originalList.size
            val filteredList = ArrayList<UtilityDTO>(count)

            if (count > 0) {
                for (i in 0 until count) {

                    val dto = originalList[i] as UtilityDTO
                    // Both sides are lowercased before the substring test, so the query "Art"
                    // matches a name such as "Painting Art"; an empty query matches every name and
                    // brings back the full list.
                    if (dto.name.toLowerCase().contains(lowerString)) {
                        filteredList.add(dto)
                    }
                }
            }

            results.values = filteredList
            results.count = filteredList.size

            return results
        }

        override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
            // Now we have to inform the adapter about the new list filtered;
            // only a failed filtering pass (no values) keeps the current list
            try {
                if (results.values == null)
                    return
                else {
                    // From here on, list is the filtered ArrayList rather than originalList, so
                    // removeItem no longer affects the filter's source.
                    list = results.values as ArrayList<Any>
                    notifyDataSetChanged()
                }

            } catch (ex: Exception) {
                ex.printStackTrace()
            }


        }

    }

}
