/*
 * Runs one of two phases chosen by inviteFriend.setMobileNumberType. At 0 it reads the typed
 * number and starts phone verification. At 1 it builds a credential from the stored verification
 * id and the typed OTP, then signs in. All state lives on the wrapped InviteFriend, and
 * VerificationCallbacks is handed this listener.
 */
package com.it.squads.ui

import android.view.View
import android.widget.Toast
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.auth.PhoneAuthProvider
import com.it.squads.dialog.DialogProgress
import java.util.concurrent.TimeUnit

internal class BottomSheetClickListener(val inviteFriend: InviteFriend) : View.OnClickListener {

    override fun onClick(v: View?) {
        inviteFriend.dialogProgress = DialogProgress(inviteFriend.activity!!)

        //        VALIDATE MOBILE NUMBER
        if (inviteFriend.setMobileNumberType == 0) {
            val callbacks = VerificationCallbacks(this)
            inviteFriend.mobileNumber = inviteFriend.etReportUser!!.text.toString()
            if (inviteFriend.mobileNumber!!.isEmpty()) {
                Toast.makeText(inviteFriend.activity!!, "Please enter mobile number", Toast.LENGTH_SHORT).show()
            } else {
                // The number sent is countryDefault followed by the raw field text, with a
                // 60-second timeout, and callbacks run on the main thread.
                PhoneAuthProvider.getInstance().verifyPhoneNumber(inviteFriend.utilities!!.countryDefault + inviteFriend.etReportUser!!.text, 60,
                        TimeUnit.SECONDS, TaskExecutors.MAIN_THREAD, callbacks)
                inviteFriend.dialogProgress?.show()
            }
        }

        //        VERIFY OTP
        if (inviteFriend.setMobileNumberType == 1) {
            val validOTP = inviteFriend.etOTP!!.text.toString()
            if (validOTP.isEmpty()) {
                Toast.makeText(inviteFriend.activity!!, "Please enter OTP", Toast.LENGTH_SHORT).show()
            } else {
                val credential = PhoneAuthProvider.getCredential(inviteFriend.storedVerificationId, validOTP)
                inviteFriend.signInWithPhoneAuthCredential(credential)
                // Resetting to 0 means the next click starts phone verification again instead of
                // resubmitting an OTP; the 0 check above has already run for this click.
                inviteFriend.setMobileNumberType = 0
            }
        }
    }
}
