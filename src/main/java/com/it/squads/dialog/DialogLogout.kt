/*
 * Shows a bottom-anchored message dialog with an optional title and one button. The user must
 * press the button, because both back and outside taps are disabled. The button dismisses the
 * dialog and then calls onOk on the listener stored in the constructor.
 */
package com.it.squads.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import com.it.squads.R

class DialogLogout(
    context: Context,
    title: String,
    message: String,
    onDialogListener: OnDialogListener
) : Dialog(context), View.OnClickListener {
    /**
     * The initializer sets this to null before init runs, and init then sets it from the
     * constructor argument.
     */
    private var onDialogListener: OnDialogListener? = null
    override fun onClick(view: View) {
        when (view.id) {
            R.id.tvButton -> {
                dismiss()
                if (onDialogListener != null)
                    onDialogListener!!.onOk()
            }
            else -> {
            }
        }
    }

    interface OnDialogListener {
        /**
         * Has an empty default body, so an implementer may ignore the button press.
         */
        fun onOk() {}
    }

    init {
        try {
            this.onDialogListener = onDialogListener
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_ok)
            setCanceledOnTouchOutside(false)
            setCancelable(false)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            window!!.setGravity(Gravity.BOTTOM)
            window!!.setWindowAnimations(R.style.MaterialDialogAnimation)
            // An empty title hides the title view altogether.
            if (TextUtils.isEmpty(title)) {
                findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvTitle).text = title
            }
            findViewById<TextView>(R.id.tvMessage).text = message
            // Lets a long message scroll within the text view.
            findViewById<TextView>(R.id.tvMessage).movementMethod = ScrollingMovementMethod()
            findViewById<TextView>(R.id.tvButton).setOnClickListener(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
