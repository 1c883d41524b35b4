/*
 * Shows a dialog offering image sources: device, camera, Facebook and Instagram, plus a cancel
 * button. Init registers this class as the click handler for all five views. Each handled click
 * first dismisses the dialog and then calls the matching listener method. Setup exceptions are
 * printed rather than thrown.
 */
package com.it.squads.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import com.it.squads.R
import com.it.squads.roundview.RoundTextView

class DialogImagePicker(context: Context, val listener: OnDialogListener) : Dialog(context),
    View.OnClickListener {
    init {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_image_picker)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            // Each option view is wired to this same onClick, which tells them apart by view id.
            findViewById<LinearLayout>(R.id.llDevice).setOnClickListener(this)
            findViewById<LinearLayout>(R.id.llCamera).setOnClickListener(this)
            findViewById<LinearLayout>(R.id.llFacebook).setOnClickListener(this)
            findViewById<LinearLayout>(R.id.llInstagram).setOnClickListener(this)
            findViewById<RoundTextView>(R.id.tvCancel).setOnClickListener(this)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    //Picker option and Cancel button click listener
    override fun onClick(view: View) {
        // Every branch calls dismiss before the listener, so the dialog is already closing when
        // the callback runs. Ids that are not listed do nothing.
        when (view.id) {
            R.id.llDevice -> {
                dismiss()
                listener.onDevice()
            }
            R.id.llCamera -> {
                dismiss()
                listener.onCamera()
            }
            R.id.llFacebook -> {
                dismiss()
                listener.onFacebook()
            }
            R.id.llInstagram -> {
                dismiss()
                listener.onInstagram()
            }
            // Only this button calls onCancel. If the dialog is closed by the back key or by an
            // outside tap, this class does not notify the listener.
            R.id.tvCancel -> {
                dismiss()
                listener.onCancel()
            }
        }
    }

    //Click listener for the image source options and cancel
    interface OnDialogListener {
        fun onCamera()
        fun onDevice()
        fun onFacebook()
        fun onInstagram()
        fun onCancel()
    }
}
