/*
 * Shows interest chips as RoundTextViews, one per UtilityDTO. Rows whose type is "add" get an
 * accent stroke and text colour and respond to taps; every other row is a plain label with no
 * click listener. A tap calls OnClickListenerApp with the row's position at that moment and
 * whatever callback setOnClickCallback last stored. The adapter keeps the caller's list object
 * itself, so removeItem changes that same list.
 */
package com.it.squads.adapter

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.it.squads.R
import com.it.squads.dto.UtilityDTO
import com.it.squads.roundview.RoundTextView
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.Utilities

class InterestAdapter(activity: Activity, list: List<Any>) : RecyclerView.Adapter<InterestAdapter.MyViewHolder>() {
    var list: ArrayList<Any> = ArrayList()
        private set
    private val originalList: List<Any>
    private var activity: Activity? = null
    private var onClickCallback: OnClickListenerApp.OnClickCallback? = null

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rtvItem: RoundTextView = view.findViewById(R.id.rtvItem)
    }

    init {
        this.activity = activity
        // The cast requires the caller to pass an ArrayList; any other List type throws
        // ClassCastException here and the adapter is never built.
        this.list = list as ArrayList<Any>
        originalList = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_interest, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            // Each item must be a UtilityDTO; another type throws here, the catch logs it, and the
            // recycled view keeps whatever it showed before.
            val dto = list[position] as UtilityDTO
            if (dto.type.equals("add")) {
                holder.rtvItem.getDelegate().strokeColor = activity!!.resources.getColor(R.color.colorPrimaryDark)
                holder.rtvItem.setTextColor(activity!!.resources.getColor(R.color.colorPrimaryDark))
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // adapterPosition is read at click time, so it reflects removals since the
                        // bind.
                        OnClickListenerApp(holder.adapterPosition, onClickCallback).onClick(v!!)
                    }
                })
            } else {
                // Holders are recycled, so this branch must undo the stroke, colour and listener
                // that an earlier "add" row may have left on the view.
                holder.rtvItem.getDelegate().strokeColor = Color.TRANSPARENT
                holder.rtvItem.setTextColor(activity!!.resources.getColor(R.color.text_color))
                holder.itemView.setOnClickListener(null)
            }
            holder.rtvItem.setText(Utilities.upperCaseFirst(dto.name))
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
     * Removes by position and tells RecyclerView only that row changed; for example, removing 1
     * from [a, b, c] leaves [a, c], and c now binds at 1.
     */
    fun removeItem(position: Int) {
        list.removeAt(position)
        notifyItemRemoved(position)
    }
}
