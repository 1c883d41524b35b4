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

/*
* This class use for the to show Dialog to user
* */
class DialogAppUpdate(context: Context, message:String,type:String,val listener: OnDialogConfirmListener):Dialog(context),View.OnClickListener{

    private var onDialogConfirmListener: OnDialogConfirmListener? = null
    /*
  * Initialization of dialog view and other layout object
  * Parameter
  * context(Context) : context object
  * message(String) : content of dialog
  * type(String) : "forcefully" - in this dialog not show later button
  * listener(OnDialogConfirmListener) :- this listeners use for the YES and NO clicks
  * */
    init{
        try{
            // requestWindowFeature must run before setContentView, or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_app_update)

            findViewById<TextView>(R.id.tvMessage).text = message
            // The match is exact and case-sensitive; any other type shows Later.
            if(type == "forcefully"){
                findViewById<TextView>(R.id.tvLater).visibility = View.GONE
            }else{
                findViewById<TextView>(R.id.tvLater).visibility = View.VISIBLE
            }



            // Back press and outside touches never close this dialog; only Later dismisses it.
            setCanceledOnTouchOutside(false)
            setCancelable(false)

            findViewById<TextView>(R.id.tvLater).setOnClickListener(this)
            findViewById<TextView>(R.id.tvUpdate).setOnClickListener(this)

            // A transparent background lets the layout draw its own shape; width fills the screen
            // and height fits content.
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            onDialogConfirmListener = listener
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    //Later, Update button click listener
    override fun onClick(view: View) {
        val viewId = view.id
        if (viewId == R.id.tvLater) {
            dismiss()
            onDialogConfirmListener?.onNo()
        }else if(viewId == R.id.tvUpdate){
            // Update does not dismiss, so the dialog stays open after this click.
            onDialogConfirmListener?.onYes()
        }
    }

    //Click listener for click YES and NO button
    interface OnDialogConfirmListener {
        fun onYes()
        fun onNo()
    }

}
