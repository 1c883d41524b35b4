/*
 * Shows a bottom-anchored dialog with a text field and two buttons. It reports either a refusal or
 * the trimmed text to the listener stored in the constructor. One onClick handles both buttons,
 * telling them apart by view id, and it dismisses the dialog before each listener call.
 */
package com.it.squads.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import com.it.squads.R
import com.it.squads.roundview.RoundEditText

class DialogOther(
    context: Context,
    onDialogOtherListener: OnDialogOtherListener
) : Dialog(context), View.OnClickListener {
    /**
     * Nullable and set in init; onClick checks it before each call.
     */
    private var onDialogOtherListener: OnDialogOtherListener? = null
    private var mgr: InputMethodManager? = null
    override fun onClick(view: View) {
        when (view.id) {
            R.id.tvButton1 -> {
                dismiss()
                if (onDialogOtherListener != null)
                    onDialogOtherListener!!.onNo()
            }
            R.id.tvButton2 -> {
                // Because of the trim, input of only spaces counts as empty. For input "  blue "
                // the listener gets blue.
                val other = findViewById<RoundEditText>(R.id.etOther).text.toString().trim()
                // Empty input shows the other string as an error on the field and returns, so the
                // dialog stays open and the listener is not called.
                if (TextUtils.isEmpty(other)) {
                    findViewById<RoundEditText>(R.id.etOther).error =
                        context.resources.getString(R.string.other)
                    return
                }
                dismiss()
                if (onDialogOtherListener != null) onDialogOtherListener!!.onYes(other)
            }
            else -> {
            }
        }
    }

    interface OnDialogOtherListener {
        fun onNo()
        fun onYes(value: String)
    }

    init {
        try {
            this.onDialogOtherListener = onDialogOtherListener
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_other)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            window!!.setGravity(Gravity.BOTTOM)
            window!!.setWindowAnimations(R.style.MaterialDialogAnimation)
            setCanceledOnTouchOutside(false)
            // The keyboard stays hidden when the dialog opens. When it does appear, the window
            // resizes so the field and buttons stay above it.
            window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
            mgr = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            findViewById<TextView>(R.id.tvButton1).setOnClickListener(this)
            findViewById<TextView>(R.id.tvButton2).setOnClickListener(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
