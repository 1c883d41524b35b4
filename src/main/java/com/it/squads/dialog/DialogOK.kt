/*
 * Shows a centred message dialog with an optional title, and a button that closes it. It can also
 * turn one phrase of the message into a tappable link. The button has one special case: when the
 * message equals the user_info_missing string, it clears the stored user and restarts
 * StartActivity in a fresh task flagged as a logout. setClickableLink works on the text view
 * filled by the constructor, so it must be called after construction.
 */
package com.it.squads.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Spannable
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.it.squads.R
import com.it.squads.StartActivity
import com.it.squads.util.AppSession
import com.it.squads.util.ClickableSpanApp
import com.it.squads.util.OnClickListenerApp

import java.util.Locale

class DialogOK(context: Context, title: String, message: String) : Dialog(context) {

    /**
     * Finds the first case-insensitive match of string in the message and spans it with a
     * clickable style. For the message Read the Terms now and the string terms, start is 9 and end
     * is 14. If the phrase is absent, start is -1, setSpan throws, and the catch prints the error,
     * leaving the text unlinked. The callback always gets -1 as its second argument.
     */
    fun setClickableLink(string: String, onClickCallback: OnClickListenerApp.OnClickCallback) {
        try {
            // Taps on the span only respond with LinkMovementMethod. It replaces the scrolling
            // method set in init, but it extends that method, so scrolling still works.
            findViewById<TextView>(R.id.tvMessage).movementMethod = LinkMovementMethod.getInstance()
            val start = findViewById<TextView>(R.id.tvMessage).text.toString().lowercase(Locale.getDefault())
                .indexOf(string.lowercase(Locale.getDefault()))
            val end = start + string.length
            (findViewById<TextView>(R.id.tvMessage).text as Spannable).setSpan(object :
                ClickableSpanApp(ContextCompat.getColor(context, R.color.text_color), true) {
                override fun onClick(widget: View) {
                    onClickCallback.onClicked(widget, -1)
                }
            }, start, end, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    init {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_ok)
            setCanceledOnTouchOutside(false)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            window!!.setGravity(Gravity.CENTER_VERTICAL)
            window!!.setWindowAnimations(R.style.MaterialDialogAnimation)
            setCanceledOnTouchOutside(false)
            if (TextUtils.isEmpty(title)) {
                findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvTitle).text = title
            }
            findViewById<TextView>(R.id.tvMessage).text = message
            findViewById<TextView>(R.id.tvMessage).movementMethod = ScrollingMovementMethod()
            findViewById<TextView>(R.id.tvButton).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View) {
                    dismiss()
                    // Only a dialog built with exactly this localized text as its message triggers
                    // the logout. The cast below requires the context to be an Activity.
                    if (message == context.resources.getString(R.string.user_info_missing)) {
                        AppSession.getInstance(context).user = null
                        context.startActivity(
                            Intent(context, StartActivity::class.java)
                                .putExtra("isLogout", true)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        )
                        (context as Activity).finish()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
