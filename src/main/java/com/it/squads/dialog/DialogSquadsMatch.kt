/*
 * Shows a match dialog with two groups of squad members: the matched squad's users fill the first
 * set of image slots and name label, and toSquad's users fill the mirrored "C2" set. The
 * constructor inflates the layout, sets up the window, wires both buttons to onClick, shows the
 * extra-card counter, then calls setData and setToSquadData. Each of those builds image URLs and
 * hands them to setSingleImage for Glide loading. The urls field supplies the image path prefix
 * both fill methods use, and OnDialogListener receives the chosen button after the dialog has
 * closed.
 */
package com.it.squads.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.it.squads.R
import com.it.squads.dto.MatchSquadResponseDTO
import com.it.squads.dto.SquadDTO
import com.it.squads.dto.UrlDTO
import com.it.squads.roundview.RoundTextView
import com.it.squads.roundview.RoundedImageView
import com.it.squads.util.Utilities

class DialogSquadsMatch(context: Context, val listener: OnDialogListener, matchedSquad: MatchSquadResponseDTO = MatchSquadResponseDTO(), val urls: UrlDTO = UrlDTO()) : Dialog(context), View.OnClickListener {
    init {
        // Everything in the constructor sits in one try, so a failure such as a null window stops
        // the remaining setup but still leaves a constructed dialog.
        try {


            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_matched)
            // Touching outside does not close the dialog, but setCancelable(true) still lets the
            // back key cancel it, and cancelling that way calls neither listener method.
            this.setCanceledOnTouchOutside(false)
            this.setCancelable(true)
            this.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            this.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            this.window!!.setGravity(Gravity.CENTER)
            this.window!!.setWindowAnimations(R.style.MaterialDialogAnimation)



            findViewById<TextView>(R.id.tvChat).setOnClickListener(this)
            findViewById<RoundTextView>(R.id.tvKeepSwapping).setOnClickListener(this)


            // The label shows squadsCount minus one, so a count of 3 gives "+2 More"; a count of 1
            // or less hides the label instead.
            if (matchedSquad.squadsCount > 1) {
                findViewById<TextView>(R.id.tvMoreCards).text = "+" + (matchedSquad.squadsCount - 1) + " More"
                findViewById<TextView>(R.id.tvMoreCards).visibility = View.VISIBLE

            } else {
                findViewById<TextView>(R.id.tvMoreCards).visibility = View.GONE

            }


            // setData and setToSquadData each catch their own exceptions, so bad data on one side
            // still lets the other side fill in.
            setData(matchedSquad.squads)
            setToSquadData(matchedSquad.toSquad)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    interface OnDialogListener {
        fun onChat()
        fun onKeepSwapping()
    }


    /**
     * The dialog is dismissed before the callback runs, so the listener is notified after it has
     * closed; clicks from any other view id are ignored.
     */
    override fun onClick(view: View) {
        when (view.id) {

            R.id.tvChat -> {
                dismiss()
                listener.onChat()
            }

            R.id.tvKeepSwapping -> {
                dismiss()
                listener.onKeepSwapping()
            }

        }

    }


    // Fills the image slots for the matched squad; unused slots are collapsed to zero weight
    private fun setData(squadDTO: SquadDTO) {

        // Every branch reads imageList[0] for each user it shows, so a user with no images, or a
        // list shorter than the branch expects, throws; the catch then leaves tvName unchanged,
        // while images already loaded before the failure stay.
        try {

            val imagePath = urls.userImage
            var name = ""
            // One params object (width MATCH_PARENT, height 0) is built up front; in the 2- and
            // 3-user branches it gets weight 0 and is assigned to every slot that should take no
            // space.
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0)

            // The list size picks the layout: 2 uses slots 1 and 3 and hides slot 2 and the more
            // panel, 3 uses slots 1, 3 and 4 and hides slot 2, 4 fills all four, and any other
            // size takes the first four users.
            when (squadDTO.userList.size) {

                2 -> {
                    // Each URL is urls.userImage followed directly by the user's first image name,
                    // joined as plain strings with no separator added.
                    setSingleImage(findViewById(R.id.ivImage1), imagePath + squadDTO.userList[0].imageList[0].image)
                    setSingleImage(findViewById(R.id.ivImage3), imagePath + squadDTO.userList[1].imageList[0].image)

                    layoutParams.weight = 0f

                    findViewById<ImageView>(R.id.ivImage2).layoutParams = layoutParams
                    findViewById<RelativeLayout>(R.id.ivRLMore).layoutParams = layoutParams

                    name = Utilities.upperCaseFirst(squadDTO.userList[0].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[1].firstName)
                }

                3 -> {
                    setSingleImage(findViewById(R.id.ivImage1), imagePath + squadDTO.userList[0].imageList[0].image)
                    setSingleImage(findViewById(R.id.ivImage3), imagePath + squadDTO.userList[1].imageList[0].image)
                    setSingleImage(findViewById(R.id.ivImage4), imagePath + squadDTO.userList[2].imageList[0].image)

                    layoutParams.weight = 0f

                    findViewById<ImageView>(R.id.ivImage2).layoutParams = layoutParams
                    name = Utilities.upperCaseFirst(squadDTO.userList[0].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[1].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[2].firstName)

                }

                4 -> {
                    setSingleImage(findViewById(R.id.ivImage1), imagePath + squadDTO.userList[0].imageList[0].image)
                    setSingleImage(findViewById(R.id.ivImage2), imagePath + squadDTO.userList[1].imageList[0].image)
                    setSingleImage(findViewById(R.id.ivImage3), imagePath + squadDTO.userList[2].imageList[0].image)
                    setSingleImage(findViewById(R.id.ivImage4), imagePath + squadDTO.userList[3].imageList[0].image)


                    name = Utilities.upperCaseFirst(squadDTO.userList[0].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[1].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[2].firstName) + ", " + Utilities.upperCaseFirst(squadDTO.userList[3].firstName)

                }

                else -> {
                    // For 5 or more users the extra count is appended to the names, e.g. 6 users
                    // give "A, B, C, D, (+ 2 More)"; with 0 or 1 users the indexing here throws
                    // and the outer catch handles it.
                    setSingleImage(findViewById(R.id.ivImage1), imagePath + squadDTO.userList[0].imageList[0].image)
                    setSingleImage(findViewById(R.id.ivImage2), imagePath + squadDTO.userList[1].imageList[0].image)
                    setSingleImage(findViewById(R.id.ivImage3), imagePath + squadDTO.userList[2].imageList[0].image)
                    setSingleImage(findViewById(R.id.ivImage4), imagePath + squadDTO.userList[3].imageList[0].image)
                    name = Utilities.upperCaseFirst(squadDTO.userList[0].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[1].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[2].firstName) + ", " + Utilities.upperCaseFirst(squadDTO.userList[3].firstName) + ", (+ " + (squadDTO.userList.size - 4) + " More)"


                }
            }

            // The label is written only after a branch completes, so it shows either the full
            // joined list or whatever text the layout already had.
            findViewById<RoundTextView>(R.id.tvName).text = name

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Applies the same slot rules, URL building and failure behaviour as setData to toSquad's
     * users, targeting the C2 image views and the tvNameC2 label.
     */
    private fun setToSquadData(squadDTO: SquadDTO) {

        try {
            val imagePath = urls.userImage
            var name = ""
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0)

            when (squadDTO.userList.size) {

                2 -> {
                    setSingleImage(findViewById(R.id.ivImage1C2), imagePath + squadDTO.userList[0].imageList[0].image)
                    setSingleImage(findViewById(R.id.ivImage3C2), imagePath + squadDTO.userList[1].imageList[0].image)

                    layoutParams.weight = 0f

                    findViewById<ImageView>(R.id.ivImage2C2).layoutParams = layoutParams
                    findViewById<RelativeLayout>(R.id.ivRLMoreC2).layoutParams = layoutParams

                    name = Utilities.upperCaseFirst(squadDTO.userList[0].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[1].firstName)
                }

                3 -> {
                    setSingleImage(findViewById(R.id.ivImage1C2), imagePath + squadDTO.userList[0].imageList[0].image)
                    setSingleImage(findViewById(R.id.ivImage3C2), imagePath + squadDTO.userList[1].imageList[0].image)
                    setSingleImage(findViewById(R.id.ivImage4C2), imagePath + squadDTO.userList[2].imageList[0].image)

                    layoutParams.weight = 0f

                    findViewById<ImageView>(R.id.ivImage2C2).layoutParams = layoutParams
                    name = Utilities.upperCaseFirst(squadDTO.userList[0].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[1].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[2].firstName)

                }

                4 -> {
                    setSingleImage(findViewById(R.id.ivImage1C2), imagePath + squadDTO.userList[0].imageList[0].image)
                    setSingleImage(findViewById(R.id.ivImage2C2), imagePath + squadDTO.userList[1].imageList[0].image)
                    setSingleImage(findViewById(R.id.ivImage3C2), imagePath + squadDTO.userList[2].imageList[0].image)
                    setSingleImage(findViewById(R.id.ivImage4C2), imagePath + squadDTO.userList[3].imageList[0].image)

                    name = Utilities.upperCaseFirst(squadDTO.userList[0].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[1].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[2].firstName) + ", " + Utilities.upperCaseFirst(squadDTO.userList[3].firstName)

                }

                else -> {
                    setSingleImage(findViewById(R.id.ivImage1C2), imagePath + squadDTO.userList[0].imageList[0].image)
                    setSingleImage(findViewById(R.id.ivImage2C2), imagePath + squadDTO.userList[1].imageList[0].image)
                    setSingleImage(findViewById(R.id.ivImage3C2), imagePath + squadDTO.userList[2].imageList[0].image)
                    setSingleImage(findViewById(R.id.ivImage4C2), imagePath + squadDTO.userList[3].imageList[0].image)
                    name = Utilities.upperCaseFirst(squadDTO.userList[0].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[1].firstName) + ", " +
                            Utilities.upperCaseFirst(squadDTO.userList[2].firstName) + ", " + Utilities.upperCaseFirst(squadDTO.userList[3].firstName) + ", (+ " + (squadDTO.userList.size - 4) + " More)"


                }

            }

            findViewById<RoundTextView>(R.id.tvNameC2).text = name

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Loads one URL into the view with Glide, showing the default profile drawable while loading
     * and when the load fails; the request is sized to the view's measured width and height at
     * call time.
     */
    private fun setSingleImage(view: ImageView, path: String) {

        try {
            Glide.with(context)
                    .load(path)
                    .override(view.measuredWidth, view.measuredHeight)
                    .error(R.drawable.img_profile_default)
                    .placeholder(R.drawable.img_profile_default)
                    .into(view)

        } catch (e: Exception) {
            // Exceptions thrown while building the request are only printed, so one bad slot does
            // not stop the remaining slots from loading.
            e.printStackTrace()
        }

    }
}
