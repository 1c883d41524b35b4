/*
 * Shows image tiles in a RecyclerView, drawing each UtilityDTO by its type. An "add" tile shows a
 * camera icon, an "uploading" tile loads a local file with a spinner, and any other type fetches a
 * stored image from the session's userImage base URL. Every tile also gets a visible corner icon,
 * a plus or a cross depending on whether image is empty. Taps on the tile and on that icon both
 * reach the callback from setOnClickCallback, together with the row position read at click time.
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
import com.it.squads.util.AppSession
import com.it.squads.util.OnClickListenerApp
import java.io.File

class AddImageAdapter(
    activity: Activity,
    list: List<Any>,
    val showIcon: Boolean = false
) : RecyclerView.Adapter<AddImageAdapter.MyViewHolder>(){

    private var activity: Activity? = activity
    /**
     * This is a cast, not a copy, so originalList below refers to the same ArrayList and
     * removeItem changes both.
     */
    var list: ArrayList<UtilityDTO> = list as ArrayList<UtilityDTO>
    private var selectedItem: String = ""
    private val originalList: List<Any> = list
    private var onClickCallback: OnClickListenerApp.OnClickCallback? = null
    private var type: String = ""

    fun setOnClickCallback(onClickCallback: OnClickListenerApp.OnClickCallback) {
        this.onClickCallback = onClickCallback
    }

    fun setSelectedItem(selectedItem: String) {
        this.selectedItem = selectedItem
    }

    fun setType(type: String) {
        this.type = type
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rIvItem = view.findViewById<RoundedImageView>(R.id.rIvItem)
        val pbLoading = view.findViewById<ProgressBar>(R.id.pbLoading)
        val rivRemove = view.findViewById<RoundedImageView>(R.id.rivRemove)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_image, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            val dto = list[position]

            // Tile taps and corner-icon taps go to the same callback. Each passes the tapped view
            // and the position read when the tap happens, which stays current after removeItem
            // shifts rows.
            holder.itemView.setOnClickListener { view ->
                OnClickListenerApp(
                    holder.adapterPosition,
                    onClickCallback
                ).onClick(view)
            }

            holder.rivRemove.setOnClickListener { view ->
                OnClickListenerApp(
                    holder.adapterPosition,
                    onClickCallback
                ).onClick(view)
            }

            // The type decides where the image comes from and whether the spinner shows. Any
            // corner icon set inside these branches is replaced by the check after the when.
            when (dto.type) {
                "add" -> {
                    holder.rIvItem.setImageResource(R.drawable.camera_icon_new)
                    holder.pbLoading.visibility = View.GONE
                }
                "uploading" -> {
                    holder.rivRemove.visibility = View.VISIBLE
                    holder.rivRemove.setImageResource(R.drawable.cross_icon_new)

                    // Here dto.image is a local file path rather than a server name. No listener
                    // is attached in this branch, so the spinner set visible below stays on.
                    Glide.with(activity!!)
                        .load(File(dto.image))
                        .override(holder.rIvItem.measuredWidth, holder.rIvItem.measuredHeight)
                        .error(R.drawable.default_square)
                        .placeholder(R.drawable.default_square)
                        .centerCrop()
                        .into(holder.rIvItem)

                    holder.pbLoading.visibility = View.VISIBLE
                }
                else -> {
                    holder.rivRemove.visibility = View.VISIBLE
                    // This replaces the remove listener set above, also reading adapterPosition at
                    // click time.
                    holder.rivRemove.setOnClickListener { view ->
                        OnClickListenerApp(
                            holder.adapterPosition,
                            onClickCallback
                        ).onClick(view)
                    }

                    if (dto.image.isNotEmpty()) {
                        // A server image name is appended to the session's userImage base URL.
                        Glide.with(activity!!)
                            .load(AppSession.getInstance(activity!!).urls!!.userImage + dto.image)
                            .centerCrop()
                            .override(holder.rIvItem.measuredWidth, holder.rIvItem.measuredHeight)
                            .listener(object : RequestListener<Drawable>{
                                // Returning false lets Glide go on to show the error drawable, so
                                // this only hides the spinner.
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable>?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    holder.pbLoading.visibility = View.GONE
                                    return false
                                }

                                // Returning false lets Glide put the drawable into rIvItem as
                                // usual after the spinner is hidden.
                                override fun onResourceReady(
                                    resource: Drawable?,
                                    model: Any?,
                                    target: Target<Drawable>?,
                                    dataSource: DataSource?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    holder.pbLoading.visibility = View.GONE
                                    return false
                                }

                            })
                            .error(R.drawable.default_square)
                            .placeholder(R.drawable.default_square)
                            .into(holder.rIvItem)
                    } else {
                        // An empty server image name falls back to the default profile picture
                        // without any request.
                        holder.rIvItem.setImageResource(R.drawable.img_profile_default)
                        holder.pbLoading.visibility = View.GONE
                    }
                }
            }

            // This runs for every type, so each row ends with a visible corner icon. For example,
            // an "add" tile with an empty image gets the plus, while an uploading tile with the
            // path "/x.jpg" gets the cross.
            if (dto.image.isEmpty()) {
                holder.rivRemove.visibility = View.VISIBLE
                holder.rivRemove.setImageResource(R.drawable.plus_icon)
            } else {
                holder.rivRemove.visibility = View.VISIBLE
                holder.rivRemove.setImageResource(R.drawable.cross_icon_new)
            }

        } catch (e: Exception) {
            // A bad element or a failed setup step is only logged, and the row keeps whatever the
            // recycled holder showed.
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * This removes from the list in place and animates only that row. Later rows shift down by
     * one, so removing position 1 of 4 makes the old positions 2 and 3 become 1 and 2.
     */
    fun removeItem(position: Int) {
        list.removeAt(position)
        notifyItemRemoved(position)
    }
}
