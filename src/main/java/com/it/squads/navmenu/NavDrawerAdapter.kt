/*
 * Displays navigation drawer entries in a RecyclerView, one nav_item row per entry showing its
 * icon and title. Binding copies the entry at that position into the row and sets a click listener
 * that hands the position to onClickCallback through OnClickListenerApp. onClickCallback must be
 * non-null by the time a row is clicked.
 */
package com.it.squads.navmenu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.it.squads.R
import com.it.squads.util.AppSession
import com.it.squads.util.OnClickListenerApp

import java.util.ArrayList

class NavDrawerAdapter(private val context: Context, private val navDrawerItems: ArrayList<NavDrawerItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var appSession: AppSession? = null
    var onClickCallback: OnClickListenerApp.OnClickCallback? = null

    init {
        appSession = AppSession.getInstance(context)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return RecyclerViewItemHolder(
            LayoutInflater.from(viewGroup.context).inflate(R.layout.nav_item, viewGroup, false))
    }

    override fun onBindViewHolder(recyclerViewHolder: RecyclerView.ViewHolder, position: Int) {
        // Any failure while binding, such as a position outside the list, is printed and leaves
        // the row's previous contents in place.
        try {
            val viewItemHolder = recyclerViewHolder as RecyclerViewItemHolder
            viewItemHolder.ivIcon.setImageResource(navDrawerItems[position].icon)
            viewItemHolder.tvTitle.text = navDrawerItems[position].title
            // The callback is looked up when the item is clicked, not when it is bound
            viewItemHolder.itemView.setOnClickListener { view ->
                OnClickListenerApp(position, onClickCallback!!).onClick(view)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun getItemCount(): Int {
        return navDrawerItems.size
    }

    /**
     * Each entry's navType becomes its view type, though onCreateViewHolder inflates the same
     * layout for every type.
     */
    override fun getItemViewType(position: Int): Int {
        return navDrawerItems[position].navType
    }

    /**
     * Looks up the title and icon views once per inflated row, so rebinding skips findViewById.
     */
    private class RecyclerViewItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var tvTitle: TextView = view.findViewById(R.id.tvTitle)
        internal var ivIcon: ImageView = view.findViewById(R.id.ivImage)
    }
}
