/*
 * Shows a full-screen squad summary that cannot be cancelled, with a single leave action. The
 * constructor stores the listener, the URL bases and the message, sets up the window, then calls
 * setData. setData fills in the category, the location, up to four member photos and a
 * comma-joined line of names from a SquadDTO. Images load through Glide from a UrlDTO base with a
 * relative path appended. Tapping tvLeaveSquad dismisses the dialog and calls onLeaveSquad, and
 * exceptions during setup or binding are printed and swallowed.
 */
package com.it.squads.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.it.squads.R
import com.it.squads.dto.SquadDTO
import com.it.squads.dto.UrlDTO
import com.it.squads.roundview.RoundedImageView
import com.it.squads.util.Utilities

class DialogSquadLeave : Dialog, View.OnClickListener {
    /**
     * Notified only when the leave button is tapped.
     */
    val listener: OnDialogListener
    /**
     * Supplies the base strings that the category and user image paths are appended to.
     */
    val urls: UrlDTO
    /**
     * Text for tvMessage; setData writes it only if every earlier step succeeds.
     */
    var message:String = ""

    /**
     * squadDTO and urls default to fresh empty instances. With an empty category list the binding
     * throws at the first index and stops early.
     */
    constructor(context: Context,
                listener: OnDialogListener,
                squadDTO: SquadDTO = SquadDTO(),
                urls: UrlDTO = UrlDTO(),
                message: String="") : super(context) {
        this.listener = listener
        this.urls = urls
        this.message = message
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_squad_leave)
            // With both flags false, neither back presses nor outside touches close the dialog, so
            // tvLeaveSquad is the only exit wired here.
            setCanceledOnTouchOutside(false)
            setCancelable(false)
            findViewById<TextView>(R.id.tvLeaveSquad).setOnClickListener(this)

            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            window!!.setGravity(Gravity.CENTER)
            window!!.setWindowAnimations(R.style.MaterialDialogAnimation)
            // Must run after setContentView, because setData looks up views by id in that layout.
            setData(squadDTO)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(view: View) {
        if (view.id == R.id.tvLeaveSquad) {
            dismiss()
            listener.onLeaveSquad()
        }
    }

    private fun setData(squadDTO: SquadDTO){
        try{
            // Member image URLs are this prefix plus each user's first image path, joined with no
            // separator.
            val imageBaseUrl = urls.userImage
            // A zero height and, once weight is set to 0, no weight collapse any view that gets
            // these params. The same object is reused for every view collapsed below.
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
            // Reads only the first category. An empty list throws here, and the catch skips all
            // the remaining binding.
            findViewById<TextView>(R.id.tvCategory).text = squadDTO.category[0].categoryName
            findViewById<TextView>(R.id.tvLocation).text = Utilities.upperCaseFirst(squadDTO.squadsLocation)

            // The category icon URL is urls.category plus the first category's image.
            // default_circle shows while loading and on error.
            Glide.with(context)
                .load(this.urls.category + squadDTO.category[0].image)
                .override(findViewById<RoundedImageView>(R.id.ivCategory).measuredWidth, findViewById<RoundedImageView>(R.id.ivCategory).measuredHeight)
                .error(R.drawable.default_circle)
                .placeholder(R.drawable.default_circle)
                .into(findViewById<RoundedImageView>(R.id.ivCategory))

            var name = ""
            // Picks which image slots to fill and which to collapse from the member count. Every
            // member used here needs at least one entry in imageList.
            when (squadDTO.userList.size) {
                // Two members fill slots 1 and 3. ivImage2 and the "more" container are collapsed
                // and the divider is hidden.
                2 -> {
                    setSingleImage(findViewById<RoundedImageView>(R.id.ivImage1), imageBaseUrl + squadDTO.userList[0].imageList[0].image)
                    setSingleImage(findViewById<RoundedImageView>(R.id.ivImage3), imageBaseUrl + squadDTO.userList[1].imageList[0].image)

                    params.weight=0f
                    findViewById<ImageView>(R.id.ivImage2).layoutParams=params
                    findViewById<RelativeLayout>(R.id.ivRLMore).layoutParams=params
                    findViewById<View>(R.id.viewLineImage).visibility=View.GONE

                    name = Utilities.upperCaseFirst(squadDTO.userList[0].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[1].firstName)
                }
                // Three members fill slots 1, 3 and 4, and only ivImage2 is collapsed.
                3 -> {
                    setSingleImage(findViewById<RoundedImageView>(R.id.ivImage1), imageBaseUrl + squadDTO.userList[0].imageList[0].image)
                    setSingleImage(findViewById<RoundedImageView>(R.id.ivImage3), imageBaseUrl + squadDTO.userList[1].imageList[0].image)
                    setSingleImage(findViewById<ImageView>(R.id.ivImage4), imageBaseUrl + squadDTO.userList[2].imageList[0].image)

                    params.weight=0f
                    findViewById<ImageView>(R.id.ivImage2).layoutParams=params
                    findViewById<View>(R.id.viewLineImage).visibility=View.GONE

                    name = Utilities.upperCaseFirst(squadDTO.userList[0].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[1].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[2].firstName)
                }
                // Four members fill all four slots, and nothing is collapsed.
                4 -> {
                    setSingleImage(findViewById<RoundedImageView>(R.id.ivImage1), imageBaseUrl + squadDTO.userList[0].imageList[0].image)
                    setSingleImage(findViewById<ImageView>(R.id.ivImage2), imageBaseUrl + squadDTO.userList[1].imageList[0].image)
                    setSingleImage(findViewById<RoundedImageView>(R.id.ivImage3), imageBaseUrl + squadDTO.userList[2].imageList[0].image)
                    setSingleImage(findViewById<ImageView>(R.id.ivImage4), imageBaseUrl + squadDTO.userList[3].imageList[0].image)

                    name = Utilities.upperCaseFirst(squadDTO.userList[0].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[1].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[2].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[3].firstName)
                }
                else -> {
                    // Covers 0, 1 and five or more members. At five or more, the first four are
                    // shown and the rest are counted: for example, 6 users give "A, B, C, D, (+ 2
                    // More)". With 0 or 1 user, indexing userList throws, so neither the names nor
                    // the message are set.
                    setSingleImage(findViewById<RoundedImageView>(R.id.ivImage1), imageBaseUrl + squadDTO.userList[0].imageList[0].image)
                    setSingleImage(findViewById<ImageView>(R.id.ivImage2), imageBaseUrl + squadDTO.userList[1].imageList[0].image)
                    setSingleImage(findViewById<RoundedImageView>(R.id.ivImage3), imageBaseUrl + squadDTO.userList[2].imageList[0].image)
                    setSingleImage(findViewById<ImageView>(R.id.ivImage4), imageBaseUrl + squadDTO.userList[3].imageList[0].image)

                    name = (Utilities.upperCaseFirst(squadDTO.userList[0].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[1].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[2].firstName) + ", " +
                             Utilities.upperCaseFirst(squadDTO.userList[3].firstName)
                            + ", (+ " + (squadDTO.userList.size - 4) +" More)")
                }
            }
            // Reached only if nothing above threw, which is why the names and the message are
            // written last.
            findViewById<TextView>(R.id.tvName).text = name
            findViewById<TextView>(R.id.tvMessage).text = message
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Loads one member photo into the given view, sized to the view's measured dimensions at call
     * time. img_profile_default shows while loading and on failure.
     */
    private fun setSingleImage(view: ImageView, path: String){
        try{
            Glide.with(context)
                .load(path)
                .override(view.measuredWidth, view.measuredHeight)
                .error(R.drawable.img_profile_default)
                .placeholder(R.drawable.img_profile_default)
                .into(view)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Implemented by the caller to carry out the leave action after the dialog closes.
     */
    interface OnDialogListener {
        fun onLeaveSquad()
    }
}
