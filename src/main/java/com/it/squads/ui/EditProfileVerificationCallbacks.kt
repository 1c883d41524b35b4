/*
 * Callbacks for verifying the new mobile number on the profile screen. Both completion and
 * code-sent set setMobileNumberType to 1, show the OTP field and the new number, and hide
 * etReportUser. Completion then signs in with the credential, and code-sent stores the
 * verification id and resend token. Failure shows a dialog with the error message and sets the
 * type back to 0. Every path dismisses the progress dialog if one is present.
 */
package com.it.squads.ui

import android.view.View
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.it.squads.R

class EditProfileVerificationCallbacks(private val listener: MobileNumberClickListener) : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
    override fun onVerificationCompleted(credential: PhoneAuthCredential) {
        listener.profile.dialogProgress?.dismiss()
        listener.profile.setMobileNumberType = 1
        listener.profile.etOTP!!.visibility = View.VISIBLE
        listener.profile.tvMobileNumber!!.visibility = View.VISIBLE
        listener.profile.tvMobileNumber!!.text = listener.profile.mobileNumberNew
        listener.profile.etReportUser!!.visibility = View.GONE
        // Automatic verification signs in directly, with no typed code.
        listener.profile.signInWithPhoneAuthCredential(credential)
    }

    override fun onVerificationFailed(ex: FirebaseException) {
        listener.profile.dialogProgress?.dismiss()
        listener.profile.dialogOK(listener.profile.activity!!,
                listener.profile.resources.getString(R.string.whoops),
                ex.message!!)
        listener.profile.setMobileNumberType = 0
        // Both exception branches are empty, so every failure is handled the same way above.
        if (ex is FirebaseAuthInvalidCredentialsException) {
            // Invalid request
        } else if (ex is FirebaseTooManyRequestsException) {
            // The SMS quota for the project has been exceeded
        }
    }

    override fun onCodeSent(verificationId: String?, token: PhoneAuthProvider.ForceResendingToken) {
        listener.profile.setMobileNumberType = 1
        listener.profile.storedVerificationId = verificationId!!
        listener.profile.resendToken = token
        listener.profile.etOTP!!.visibility = View.VISIBLE
        listener.profile.etReportUser!!.visibility = View.GONE
        listener.profile.tvMobileNumber!!.visibility = View.VISIBLE
        listener.profile.tvMobileNumber!!.text = listener.profile.mobileNumberNew
        // Here the progress dialog is dismissed last, after the fields are updated.
        listener.profile.dialogProgress?.dismiss()
    }
}
