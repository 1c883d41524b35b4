/*
 * Shows a confirm dialog with a message and two buttons, where the type string changes the title
 * and the buttons. The constructor builds the whole view in init and stores the listener. Clicks
 * are routed through onClick to the listener. Any exception during setup is printed and swallowed,
 * so construction itself does not throw.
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
import android.widget.TextView
import com.it.squads.R

/*
* This class use for the to show Dialog to user
* */
class DialogConfirm(context: Context, message:String,onDialogConfirmListener: OnDialogConfirmListener,type:String = "") : Dialog(context), View.OnClickListener {

    private var onDialogConfirmListener: OnDialogConfirmListener? = null
    /*
   * Initialization of dialog view and other layout object
   * Parameter
   * context(Context) : context object
   * message(String) : content of dialog
   * type(String) : Show particular dialog by type
   * onDialogConfirmListener(OnDialogConfirmListener) :- this listeners use for the YES and NO clicks
   * */
    init{
        try{
            // The listener is stored first, so it is kept even if a later setup step throws.
            this.onDialogConfirmListener= onDialogConfirmListener
            // requestWindowFeature must run before setContentView, or Android rejects the feature
            // request.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_confirm)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            window!!.setGravity(Gravity.CENTER_VERTICAL)
            window!!.setWindowAnimations(R.style.MaterialDialogAnimation)
            // For every type, the view named viewTitle is hidden and tvTitle is shown, so the
            // title view is visible even when the type is empty.
            findViewById<View>(R.id.viewTitle).visibility = View.GONE
            findViewById<TextView>(R.id.tvTitle).visibility= View.VISIBLE

            if(type == "Payment"){
                findViewById<TextView>(R.id.tvTitle).visibility= View.VISIBLE
            }else if(type == "single"){
                findViewById<TextView>(R.id.tvButton1).text = "Ok"
                findViewById<TextView>(R.id.tvButton2).visibility= View.GONE
                setCanceledOnTouchOutside(false)
                setCancelable(false)
            }else if(type == "share"){
                findViewById<TextView>(R.id.tvButton1).text = "Share"
                findViewById<TextView>(R.id.tvButton2).visibility= View.GONE
                setCanceledOnTouchOutside(false)
                setCancelable(false)
            }
            // This is a separate check rather than an else-if, but "type" matches none of the
            // branches above. That leaves both buttons and the cancel behaviour at their defaults.
            if(type == "type"){
                findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvTitle).text = "Oh no !"
            }
            findViewById<TextView>(R.id.tvMessage).text = message

            findViewById<TextView>(R.id.tvButton1).setOnClickListener(this)
            findViewById<TextView>(R.id.tvButton2).setOnClickListener(this)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    //Ok, Cancel button click listener
    override fun onClick(view: View) {
        // The mapping is crossed: tvButton1 dismisses and calls onNo, and tvButton2 dismisses and
        // calls onYes. Clicks on any other view are ignored.
        when (view.id) {
            R.id.tvButton1 -> {
                dismiss()
                onDialogConfirmListener?.onNo()
            }
            R.id.tvButton2 -> {
                dismiss()
                onDialogConfirmListener?.onYes()
            }
        }
    }

    //Click listener for click YES and NO button
    interface OnDialogConfirmListener {
        fun onYes()
        fun onNo()
    }
}
