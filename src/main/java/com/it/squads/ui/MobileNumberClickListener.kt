/*
 * Handles the phone-number button on the edit-profile screen in two modes chosen by
 * profile.setMobileNumberType. In mode 0 it reads the typed number, prefixes the default country
 * code and starts Firebase phone verification. In mode 1 it builds a credential from the stored
 * verification id and the typed code, then signs in through the profile. All state lives on the
 * EditProfile passed in.
 */
package com.it.squads.ui

import android.view.View
import android.widget.Toast
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.auth.PhoneAuthProvider
import com.it.squads.dialog.DialogProgress
import java.util.concurrent.TimeUnit

class MobileNumberClickListener(val profile: EditProfile) : View.OnClickListener {

    override fun onClick(view: View?) {
        // A new progress dialog is made on every tap; it is shown only when a verification request
        // starts.
        profile.dialogProgress = DialogProgress(profile.activity!!)
        if (profile.setMobileNumberType == 0) {
            val callbacks = EditProfileVerificationCallbacks(this)

            profile.mobileNumberNew = profile.etReportUser!!.text.toString()

            if (profile.mobileNumberNew!!.isEmpty()) {
                Toast.makeText(profile.activity!!, "Please enter mobile number", Toast.LENGTH_SHORT).show()
            } else {
                // The code request times out after 60 seconds; the callbacks run on the main thread
                // and a successful sign-in sends the number to the server.
                PhoneAuthProvider.getInstance().verifyPhoneNumber(profile.utilities!!.countryDefault + profile.mobileNumberNew, 60,
                        TimeUnit.SECONDS, TaskExecutors.MAIN_THREAD, callbacks)
                profile.dialogProgress?.show()
            }
        }
        // Checked separately, so a tap is handled by at most one mode unless that mode changes
        // setMobileNumberType.
        if (profile.setMobileNumberType == 1) {
            val otp = profile.etOTP!!.text.toString()

            if (otp.isEmpty()) {
                Toast.makeText(profile.activity!!, "Please enter OTP", Toast.LENGTH_SHORT).show()
            } else {
                val credential = PhoneAuthProvider.getCredential(profile.storedVerificationId, otp)
                profile.signInWithPhoneAuthCredential(credential)
                // Back to mode 0, so the next tap asks for a new code.
                profile.setMobileNumberType = 0
            }
        }
    }
}
