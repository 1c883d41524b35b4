/*
 * Shows a dialog where the user types an email, plus a second code field, and taps submit. Init
 * fills the email field from the optional text, hint and email arguments. On submit, onClick
 * checks the email, then hands the trimmed email and code to the listener and dismisses. If the
 * email is invalid, an error is shown on the field and the dialog stays open.
 */
package com.it.squads.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.it.squads.R
import com.it.squads.roundview.RoundEditText
import com.it.squads.roundview.RoundTextView
import com.it.squads.util.Utilities

class DialogEmailMobile(context: Context, listener: EmailDialogListener,text:String = "",hint:String = "",email:String = "") :
    Dialog(context), View.OnClickListener {
    private var mgr: InputMethodManager? = null
    private var countryCode: String? = ""
    val listener: EmailDialogListener

    init {
        this.listener = listener
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_mobile_email)
            window!!.setWindowAnimations(R.style.DialogTheme_Zoom_in_out)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Only outside taps are blocked; setCancelable is not called, so the back key can
            // still close the dialog without calling the listener.
            setCanceledOnTouchOutside(false)
            window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            // ADJUST_RESIZE makes the window shrink above the keyboard, and STATE_HIDDEN keeps the
            // keyboard closed when the dialog opens.
            window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
            mgr = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            findViewById<RoundTextView>(R.id.rtvSubmit).setOnClickListener(this)

            if(text.length > 0){
                findViewById<RoundEditText>(R.id.etEmail).setText(text)
            }
            if(hint.length > 0){
                findViewById<RoundEditText>(R.id.etEmail).setHint(hint)
            }
            if(email.length > 0){
                findViewById<RoundEditText>(R.id.etEmail).setText(email)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(view: View) {
        try {
            // This compares the clicked view with the submit view looked up by id, and only that
            // view triggers validation.
            if (view == findViewById<RoundTextView>(R.id.rtvSubmit)) {
                val etEmail = findViewById<RoundEditText>(R.id.etEmail)
                val etCode = findViewById<RoundEditText>(R.id.etCode)
                val email = etEmail.text.toString().trim()
                var code = etCode.text.toString().trim()
                var isValid = true
                // An empty email and one rejected by checkEmail both get the same email_invalid
                // error and block the callback. The code field is never validated, so it may be
                // empty.
                if (TextUtils.isEmpty(email)) {
                    etEmail.error = context.resources.getString(R.string.email_invalid)
                    isValid = false
                } else if (!Utilities.getInstance(context)!!.checkEmail(email)) {
                    etEmail.error = context.resources.getString(R.string.email_invalid)
                    isValid = false
                }

                // The listener runs before dismiss. If the listener throws, the catch below prints
                // the error and the dialog stays open.
                if(isValid) {
                    listener.onClickOk(
                        email,
                        code
                    )
                    dismiss()
                }

            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    interface EmailDialogListener {
        fun onClickOk(email: String, code: String)
    }
}
