/*
 * Shows a squad-created popup: the window is made borderless, transparent, full-width and
 * centered; then the views are filled from a SquadDTO, with image URLs built from the UrlDTO base
 * paths. The init block must inflate the layout before setData looks up views, and setData hands
 * each member photo to setSingleImage, which loads it with Glide. Each of these three steps
 * catches and prints its own exceptions, so bad data leaves a partly filled dialog instead of a
 * crash. Button taps close the dialog and then call the OnDialogListener.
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
import com.it.squads.util.Utilities.Companion.upperCaseFirst
import kotlinx.android.synthetic.main.dialog_squad_created.*

class DialogSquadsCreated(context: Context, val listener: OnDialogListener, squadDTO: SquadDTO = SquadDTO(), val urls: UrlDTO = UrlDTO()) : Dialog(context), View.OnClickListener {

    // Exactly one of these is called per button tap, after dismiss() has already been requested.
    interface OnDialogListener {
        fun onChat()
        fun onKeepSwapping()
    }

    // requestWindowFeature has to run before setContentView, and setContentView before any
    // findViewById or synthetic view access, or those lookups find nothing.
    init {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_squad_created)
            setCanceledOnTouchOutside(false)
            // The back key can close the dialog, but a touch outside it cannot.
            setCancelable(true)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            window!!.setGravity(Gravity.CENTER)
            window!!.setWindowAnimations(R.style.MaterialDialogAnimation)

            findViewById<TextView>(R.id.tvChatNow).setOnClickListener(this)
            findViewById<TextView>(R.id.tvKeepSwapping).setOnClickListener(this)

            setData(squadDTO)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // Ids other than the two buttons are ignored.
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvChatNow -> {
                dismiss()
                listener.onChat()
            }
            R.id.tvKeepSwapping -> {
                dismiss()
                listener.onKeepSwapping()
            }
        }
    }

    // Only the first category and each member's first image are read, so an empty category or
    // imageList throws here, and the catch below skips every later view update.
    private fun setData(dto: SquadDTO) {
        try {
            val imageBaseUrl = urls.userImage
            // This one params object (full width, zero height) is reused for every slot set to
            // weight 0, which collapses that slot in its LinearLayout.
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
            var name = ""
            findViewById<TextView>(R.id.tvCategory).text = dto.category[0].categoryName
            findViewById<TextView>(R.id.tvLocation).text = upperCaseFirst(dto.squadsLocation)

            Glide.with(context)
                    .load(urls.category + dto.category[0].image)
                    .override(ivCategory.measuredWidth, ivCategory.measuredHeight)
                    .error(R.mipmap.ic_launcher_round)
                    .placeholder(R.mipmap.ic_launcher_round)
                    .into(ivCategory)

            // The member count picks the photo slots. 2 fills slots 1 and 3 and collapses slot 2
            // and the "more" container. 3 fills slots 1, 3 and 4 and collapses only slot 2. 4 or
            // more fills all four. Counts of 0 or 1 also reach else, where userList[1] throws and
            // is caught.
            when (dto.userList.size) {
                2 -> {
                    setSingleImage(ivImage1, imageBaseUrl + dto.userList[0].imageList[0].image)
                    setSingleImage(ivImage3, imageBaseUrl + dto.userList[1].imageList[0].image)

                    // Collapse the unused image slots
                    params.weight = 0f
                    findViewById<ImageView>(R.id.ivImage2).layoutParams = params
                    findViewById<RelativeLayout>(R.id.ivRLMore).layoutParams = params
                    findViewById<View>(R.id.viewLineImage).visibility = View.GONE

                    // Two members named "ann" and "bo" would give "Ann, Bo", assuming
                    // upperCaseFirst capitalises the first letter.
                    name = upperCaseFirst(dto.userList[0].firstName) + ", " +
                            upperCaseFirst(dto.userList[1].firstName)
                }
                3 -> {
                    setSingleImage(ivImage1, imageBaseUrl + dto.userList[0].imageList[0].image)
                    setSingleImage(ivImage3, imageBaseUrl + dto.userList[1].imageList[0].image)
                    setSingleImage(ivImage4, imageBaseUrl + dto.userList[2].imageList[0].image)
                    // Unlike the 2-member case, ivRLMore keeps its layout here.
                    params.weight = 0f
                    findViewById<ImageView>(R.id.ivImage2).layoutParams = params
                    findViewById<View>(R.id.viewLineImage).visibility = View.GONE
                    name = upperCaseFirst(dto.userList[0].firstName) + ", " +
                            upperCaseFirst(dto.userList[1].firstName) + ", " +
                            upperCaseFirst(dto.userList[2].firstName)
                }
                4 -> {
                    setSingleImage(ivImage1, imageBaseUrl + dto.userList[0].imageList[0].image)
                    setSingleImage(ivImage2, imageBaseUrl + dto.userList[1].imageList[0].image)
                    setSingleImage(ivImage3, imageBaseUrl + dto.userList[2].imageList[0].image)
                    setSingleImage(ivImage4, imageBaseUrl + dto.userList[3].imageList[0].image)
                    name = upperCaseFirst(dto.userList[0].firstName) + ", " +
                            upperCaseFirst(dto.userList[1].firstName) + ", " +
                            upperCaseFirst(dto.userList[2].firstName) + ", " +
                            upperCaseFirst(dto.userList[3].firstName)

                }
                else -> {
                    // Show the first four members and a count of the rest
                    setSingleImage(ivImage1, imageBaseUrl + dto.userList[0].imageList[0].image)
                    setSingleImage(ivImage2, imageBaseUrl + dto.userList[1].imageList[0].image)
                    setSingleImage(ivImage3, imageBaseUrl + dto.userList[2].imageList[0].image)
                    setSingleImage(ivImage4, imageBaseUrl + dto.userList[3].imageList[0].image)
                    // For six members this yields "A, B, C, D, (+ 2 More)". The extra two get no
                    // photo.
                    name = upperCaseFirst(dto.userList[0].firstName) + ", " +
                            upperCaseFirst(dto.userList[1].firstName) + ", " +
                            upperCaseFirst(dto.userList[2].firstName) + ", " +
                            upperCaseFirst(dto.userList[3].firstName) + ", (+ " + (dto.userList.size - 4) + " More)"

                }
            }
            // This runs only if every index above succeeded, so any earlier exception leaves the
            // name text unchanged.
            findViewById<TextView>(R.id.tvName).text = name
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // Each photo is wrapped in its own try, so one failed load does not stop the others. The
    // launcher icon serves both while loading and on error.
    private fun setSingleImage(iv: ImageView, imgUrl: String) {
        try {
            Glide.with(context)
                    .load(imgUrl)
                    .override(iv.measuredWidth, iv.measuredHeight)
                    .error(R.mipmap.ic_launcher_round)
                    .placeholder(R.mipmap.ic_launcher_round)
                    .into(iv)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
