/*
 * Shows a title-less permission prompt whose text is chosen by an integer type, and reports the
 * user's answer through OnDialogListener. The constructor fills the dialog_permission layout and
 * wires both buttons to onClick, which dismisses the dialog and then calls exactly one listener
 * method.
 */
package com.it.squads.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import com.it.squads.R
import com.it.squads.roundview.RoundTextView
import com.it.squads.util.BaseInterface

class DialogPermission : Dialog, View.OnClickListener {
    /**
     * Receives the user's answer; it is set once in the constructor and never replaced.
     */
    val listener: OnDialogListener

    /**
     * Only CAMERA_PERMISSION and LOCATION_PERMISSION set the title, the message and the click
     * handlers; any other type keeps the layout's own text, and its buttons do nothing. Any
     * exception during setup is printed and swallowed, so the dialog can still be shown
     * half-built.
     */
    constructor(context: Context, message: String, listener: OnDialogListener, type: Int, subType: String = "") : super(context) {
        this.listener = listener
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_permission)
            // A transparent window background lets the layout's own shape show. The dialog spans
            // the full width, and its height follows its content.
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

            // camera permission request
            if (type == BaseInterface.CAMERA_PERMISSION) {
                findViewById<TextView>(R.id.tvTitle).text="Camera Access"
                findViewById<TextView>(R.id.tvMessage).text=context.getString(R.string.allow_access_to_camera_message)
                findViewById<RoundTextView>(R.id.tvButton1).setOnClickListener(this)
                findViewById<TextView>(R.id.tvButton2).setOnClickListener(this)
            }
            // location permission request
            if (type == BaseInterface.LOCATION_PERMISSION) {
                findViewById<TextView>(R.id.tvTitle).text="Share Location"
                findViewById<TextView>(R.id.tvMessage).text=context.getString(R.string.sharing_your_location_message)
                findViewById<RoundTextView>(R.id.tvButton1).setOnClickListener(this)
                findViewById<TextView>(R.id.tvButton2).setOnClickListener(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * tvButton1 reports onNo and tvButton2 reports onYes. The dialog is dismissed before the
     * callback runs, and clicks from any other view are ignored.
     */
    override fun onClick(view: View) {
        when(view.id){
            R.id.tvButton1->{
                dismiss()
                listener.onNo()
            }
            R.id.tvButton2->{
                dismiss()
                listener.onYes()
            }
        }
    }

    interface OnDialogListener {
        fun onYes()
        fun onNo()
    }
}
