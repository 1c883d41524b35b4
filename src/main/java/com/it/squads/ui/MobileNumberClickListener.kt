package com.it.squads.ui

import android.view.View
import android.widget.Toast
import com.google.firebase.FirebaseException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.it.squads.dialog.DialogProgress

/**
 * Drives the mobile number change in two steps chosen by setMobileNumberType: 0 sends the entered
 * number, 1 checks the entered OTP.
 */
class MobileNumberClickListener(private val profile: EditProfile) : View.OnClickListener {

    override fun onClick(view: View?) {
        profile.dialogProgress = DialogProgress(profile.activity!!)
        if (profile.setMobileNumberType == 0) {
            val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                }

                override fun onVerificationFailed(e: FirebaseException) {
                }
            }

            // The new number is read from etReportUser and kept on the profile before it is
            // validated, so an empty entry still replaces mobileNumberNew.
            profile.mobileNumberNew = profile.etReportUser!!.text.toString()

            if (profile.mobileNumberNew!!.isEmpty()) {
                Toast.makeText(profile.activity!!, "Please enter mobile number", Toast.LENGTH_SHORT).show()
            } else {
                profile.sendMobileNumberToServer(profile.mobileNumberNew!!)
            }
        }
        if (profile.setMobileNumberType == 1) {
            val otp = profile.etOTP!!.text.toString()

            if (otp.isEmpty()) {
                Toast.makeText(profile.activity!!, "Please enter OTP", Toast.LENGTH_SHORT).show()
            } else {
                // Builds the credential from the verification id stored on the profile and the OTP
                // typed by the user.
                val credential = PhoneAuthProvider.getCredential(profile.storedVerificationId, otp)
                profile.signInWithPhoneAuthCredential(credential)
                // Resetting to 0 right after sign-in is requested means the next click sends a
                // number again.
                profile.setMobileNumberType = 0
            }
        }
    }
}
