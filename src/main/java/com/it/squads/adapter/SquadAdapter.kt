/*
 * Shows a list of squads as rows of the item_matches layout in a RecyclerView, each with its first
 * category's name and image, up to four member photos and a comma-joined line of member first
 * names. onBindViewHolder passes each item to setData, which picks a layout by member count, sets
 * image slot weights and loads pictures through setSingleImage with Glide, using URL prefixes from
 * the shared AppSession. Row clicks go through OnClickListenerApp with the callback stored by
 * setOnClickCallback, and removeItem shrinks the backing list and notifies the RecyclerView so
 * positions stay in step.
 */
package com.it.squads.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.it.squads.R
import com.it.squads.dto.SquadDTO
import com.it.squads.util.AppSession
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.Utilities

/**
 * The activity is used for Glide loads and for the AppSession lookup; list is the live backing
 * data, read directly by getItemCount and onBindViewHolder.
 */
class SquadAdapter(private val activity: Activity, var list: ArrayList<SquadDTO>) :
    RecyclerView.Adapter<SquadAdapter.MyViewHolder>() {

    /**
     * Null until setOnClickCallback is called, or after it is called with disable true; each row's
     * click lambda reads this field when the click happens, so a change here also applies to rows
     * bound earlier.
     */
    private var onClickCallback: OnClickListenerApp.OnClickCallback? = null
    private val appSession = AppSession.getInstance(activity)

    /**
     * Each view is looked up once per holder; every id must exist in item_matches, or assigning
     * the missing view to these non-null properties throws when the holder is created.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvName: TextView = view.findViewById(R.id.tvNames)
        var tvCategory: TextView = view.findViewById(R.id.tvCategory)
        var ivImage1: ImageView = view.findViewById(R.id.ivImage1)
        var ivImage2: ImageView = view.findViewById(R.id.ivImage2)
        var ivImage3: ImageView = view.findViewById(R.id.ivImage3)
        var ivImage4: ImageView = view.findViewById(R.id.ivImage4)
        var ivRLMore: RelativeLayout = view.findViewById(R.id.ivRLMore)
        var ivCategory: ImageView = view.findViewById(R.id.ivCategory)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_matches, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Exceptions are printed and swallowed, so a bad item leaves the recycled row showing whatever
     * its earlier bind had set.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            setData(holder, list[position])
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setData(holder: MyViewHolder, squad: SquadDTO) {
        try {
            // Forced non-null, so when urls is missing the whole row is skipped through the catch
            // at the end of setData.
            val userImage = appSession.urls!!.userImage
            // params gets zero weight below to collapse a slot, while paramsWeight gives each slot
            // an equal share of the height; ivImage1, ivImage2, ivImage3 and ivRLMore are reset
            // first because a recycled holder may still carry zero weight from an earlier bind.
            val params =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
            val paramsWeight =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)
            holder.ivImage1.layoutParams = paramsWeight
            holder.ivImage2.layoutParams = paramsWeight
            holder.ivImage3.layoutParams = paramsWeight
            holder.ivRLMore.layoutParams = paramsWeight

            val name = StringBuilder()
            // Only the first category is shown; an empty category list throws here and ends the
            // bind.
            holder.tvCategory.text = Utilities.upperCaseFirst(squad.category[0].categoryName)
            // The position is read at click time, so it stays right after removeItem.
            holder.itemView.setOnClickListener {
                OnClickListenerApp(
                    holder.adapterPosition,
                    onClickCallback
                ).onClick(it)
            }

            // The size given to override is whatever the view had measured before this bind; the
            // launcher icon shows while loading and when the load fails.
            Glide.with(activity).load("" + appSession.urls!!.category + squad.category[0].image)
                .override(holder.ivCategory.measuredWidth, holder.ivCategory.measuredHeight)
                .error(R.mipmap.ic_launcher_round).placeholder(R.mipmap.ic_launcher_round)
                .into(holder.ivCategory)

            // Unused image slots are collapsed to zero weight
            when (squad.userList.size) {
                // Two members: photos go to slots 1 and 3, slot 2 and ivRLMore collapse, and the
                // names read "Ann, Bob".
                2 -> {
                    setSingleImage(
                        holder.ivImage1,
                        userImage + squad.userList[0].imageList[0].image
                    )
                    setSingleImage(
                        holder.ivImage3,
                        userImage + squad.userList[1].imageList[0].image
                    )

                    // The same zero-weight params object is given to both collapsed views.
                    params.weight = 0f
                    holder.ivImage2.layoutParams = params
                    holder.ivRLMore.layoutParams = params
                    name.append(
                        Utilities.upperCaseFirst(squad.userList[0].firstName).trim().toString()
                    )
                        .append(", ")
                        .append(
                            Utilities.upperCaseFirst(squad.userList[1].firstName).trim().toString()
                        )
                }
                // Three members: photos go to slots 1, 3 and 4, only slot 2 collapses, and
                // ivRLMore keeps the weight of 1 from the reset above.
                3 -> {
                    setSingleImage(
                        holder.ivImage1,
                        userImage + squad.userList[0].imageList[0].image
                    )
                    setSingleImage(
                        holder.ivImage3,
                        userImage + squad.userList[1].imageList[0].image
                    )
                    setSingleImage(
                        holder.ivImage4,
                        userImage + squad.userList[2].imageList[0].image
                    )
                    params.weight = 0f
                    holder.ivImage2.layoutParams = params

                    name.append(
                        Utilities.upperCaseFirst(squad.userList[0].firstName).trim().toString()
                    )
                        .append(", ")
                        .append(
                            Utilities.upperCaseFirst(squad.userList[1].firstName).trim().toString()
                        )
                        .append(", ")
                        .append(
                            Utilities.upperCaseFirst(squad.userList[2].firstName).trim().toString()
                        )
                }

                // Four members fill every photo slot, and no weight is changed after the reset.
                4 -> {
                    setSingleImage(
                        holder.ivImage1,
                        userImage + squad.userList[0].imageList[0].image
                    )
                    setSingleImage(
                        holder.ivImage2,
                        userImage + squad.userList[1].imageList[0].image
                    )
                    setSingleImage(
                        holder.ivImage3,
                        userImage + squad.userList[2].imageList[0].image
                    )
                    setSingleImage(
                        holder.ivImage4,
                        userImage + squad.userList[3].imageList[0].image
                    )

                    name.append(
                        Utilities.upperCaseFirst(squad.userList[0].firstName).trim().toString()
                    )
                        .append(", ")
                        .append(
                            Utilities.upperCaseFirst(squad.userList[1].firstName).trim().toString()
                        )
                        .append(", ")
                        .append(
                            Utilities.upperCaseFirst(squad.userList[2].firstName).trim().toString()
                        )
                        .append(", ")
                        .append(
                            Utilities.upperCaseFirst(squad.userList[3].firstName).trim().toString()
                        )
                }
                else -> {
                    // This branch takes any count other than 2, 3 or 4. With 0 or 1 member,
                    // reading index 1 or 0 throws, the catch ends the bind and tvName keeps its
                    // old text. With 6 members the text becomes "Ann, Bob, Cy, Dee " plus
                    // lastName[0] of the fourth member, then ", (+ 2 More)", since 6 - 4 = 2.
                    setSingleImage(
                        holder.ivImage1,
                        userImage + squad.userList[0].imageList[0].image
                    )
                    setSingleImage(
                        holder.ivImage2,
                        userImage + squad.userList[1].imageList[0].image
                    )
                    setSingleImage(
                        holder.ivImage3,
                        userImage + squad.userList[2].imageList[0].image
                    )
                    setSingleImage(
                        holder.ivImage4,
                        userImage + squad.userList[3].imageList[0].image
                    )

                    // Every branch uses imageList[0] of each shown member, so a member with no
                    // images throws before any name is set.
                    name.append(
                        Utilities.upperCaseFirst(squad.userList[0].firstName).trim().toString()
                    )
                        .append(", ")
                        .append(
                            Utilities.upperCaseFirst(squad.userList[1].firstName).trim().toString()
                        )
                        .append(", ")
                        .append(
                            Utilities.upperCaseFirst(squad.userList[2].firstName).trim().toString()
                        )
                        .append(", ")
                        .append(
                            Utilities.upperCaseFirst(squad.userList[3].firstName + " " + squad.userList[3].lastName[0]).trim().toString()
                        )
                        .append(", ")
                        .append("(+ ").append(squad.userList.size - 4).append(" More")
                        .append(")")
                }
            }
            // The name is set only after every append succeeds, so a failure in a branch leaves
            // the old text in place.
            holder.tvName.text = name.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A failed load shows img_profile_default, which is also shown while loading; errors thrown
     * while building the request are only printed.
     */
    private fun setSingleImage(view: ImageView, path: String) {
        try {
            Glide.with(activity).load("" + path).override(view.measuredWidth, view.measuredHeight)
                .error(R.drawable.img_profile_default)
                .placeholder(R.drawable.img_profile_default).into(view)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * With disable true the given callback is ignored and the field is cleared, so later clicks
     * pass null to OnClickListenerApp.
     */
    fun setOnClickCallback(onClickCallback: OnClickListenerApp.OnClickCallback, disable: Boolean = false) {
        if (disable)
            this.onClickCallback = null
        else
            this.onClickCallback = onClickCallback
    }

    /**
     * removeAt throws IndexOutOfBoundsException for a position outside the list.
     */
    fun removeItem(position: Int) {
        list.removeAt(position)
        // The list shrinks before this call, so getItemCount already matches when the RecyclerView
        // handles the removal.
        this.notifyItemRemoved(position)
    }
}
