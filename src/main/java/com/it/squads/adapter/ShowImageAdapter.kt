/*
 * Shows one RoundedImageView per UtilityDTO, loaded with Glide from imagePath joined to the item's
 * image name. Each row hides its progress bar once the load ends, whether it succeeds or fails. A
 * row with no image name hides the bar at once and shows the default image. Taps report the row's
 * current position to the callback through OnClickListenerApp. The caller's ArrayList is held and
 * changed directly.
 */
package com.it.squads.adapter

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.it.squads.R
import com.it.squads.dto.UtilityDTO
import com.it.squads.roundview.RoundedImageView
import com.it.squads.util.OnClickListenerApp

class ShowImageAdapter(activity: Activity, list: List<Any>, imagePath: String = "") : RecyclerView.Adapter<ShowImageAdapter.MyViewHolder>() {

    var list: ArrayList<Any> = ArrayList()
        private set
    private val originalList: List<Any>
    private var activity: Activity? = null
    private var onClickCallback: OnClickListenerApp.OnClickCallback? = null
    private var selectedItem: String = ""
    /**
     * Prefix placed before every image name; for example, "photos/" and "a.jpg" give
     * "photos/a.jpg". With the default empty prefix, each name must already be a full location
     * that Glide can load.
     */
    val imagePath: String = imagePath

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rIvItem: RoundedImageView = view.findViewById(R.id.rIvItem)
        val pbLoading: ProgressBar = view.findViewById(R.id.pbLoading)
    }

    init {
        this.activity = activity
        this.list = list as ArrayList<Any>
        originalList = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_instagram_image, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            val dto = list[position] as UtilityDTO
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // adapterPosition is read when the tap happens; for a holder that has already
                    // been removed, RecyclerView reports NO_POSITION (-1), and that value is what
                    // the callback receives.
                    OnClickListenerApp(holder.adapterPosition, onClickCallback).onClick(v!!)
                }
            })
            // With an empty image no load starts; the view gets the default image and no spinner.
            if (dto.image.length > 0) {
                // The request is sized to the view's measured width and height at bind time.
                // default_square serves as the placeholder while loading and as the error image on
                // failure.
                Glide.with(activity!!).load(imagePath + dto.image).override(holder.rIvItem.measuredWidth, holder.rIvItem.measuredHeight).listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?, isFirstResource: Boolean
                    ): Boolean {
                        holder.pbLoading.visibility = View.GONE
                        // Returning false lets Glide still put the error drawable into the view;
                        // this listener only hides the spinner.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        holder.pbLoading.visibility = View.GONE
                        // Returning false here too means Glide sets the loaded drawable itself
                        // after the spinner is hidden.
                        return false
                    }

                }).error(R.drawable.default_square).placeholder(R.drawable.default_square).into(holder.rIvItem)
            } else {
                holder.rIvItem.setImageResource(R.drawable.default_square)
                holder.pbLoading.visibility = View.GONE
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

    fun setSelectedItem(selectedItem: String) {
        this.selectedItem = selectedItem
    }

    /**
     * Also changes the caller's list, since it is the same object; the position must be in 0 until
     * list.size, or removeAt throws IndexOutOfBoundsException.
     */
    fun removeItem(position: Int) {
        list.removeAt(position)
        notifyItemRemoved(position)
    }
}
