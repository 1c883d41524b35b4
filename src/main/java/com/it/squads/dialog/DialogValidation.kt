/*
 * Builds a title-less validation dialog that shows a title, a subtitle and one row per message,
 * and closes from its single button.
 */
package com.it.squads.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.view.View

import com.it.squads.R
import com.it.squads.roundview.RoundTextView

import java.util.ArrayList

class DialogValidation(context: Context, title: String, subTitle: String, messages: ArrayList<String>?) : Dialog(context) {

    init {



        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_validation)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        this.setCanceledOnTouchOutside(false)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        findViewById<RoundTextView>(R.id.tvTitle).text=title
        findViewById<TextView>(R.id.tvSubTitle).text=subTitle


        // A null list adds no rows, and an empty list adds none either.
        if(messages!=null){
            // The context must be an Activity to supply its inflater; any other Context throws
            // ClassCastException out of the constructor, since nothing here catches it.
            val inflater = (context as Activity).layoutInflater

            for (i in 0 until messages.size ) {
                // Inflating against llValidation with attachToRoot false gives the row that
                // container's layout params; the row is then added explicitly, once per message in
                // list order.
                val view = inflater.inflate(R.layout.validation_view, findViewById<LinearLayout>(R.id.llValidation), false)
                view.findViewById<TextView>(R.id.tvName).text=messages.get(i)
                findViewById<LinearLayout>(R.id.llValidation).addView(view)
            }
        }


        // The button only dismisses the dialog; no result is reported back to the caller.
        findViewById<TextView>(R.id.tvButton).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                dismiss()
            }

        })

    }


}
