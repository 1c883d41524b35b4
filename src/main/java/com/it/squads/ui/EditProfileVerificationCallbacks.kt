package com.it.squads.ui

import android.view.View
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.it.squads.R

/**
 * Drives the phone number verification UI; setMobileNumberType is 1 once a code is sent or
 * verified and 0 after a failure.
 */
class EditProfileVerificationCallbacks(private val holder: MobileNumberClickListener) : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
    override fun onVerificationCompleted(credential: PhoneAuthCredential) {
        holder.profile.dialogProgress?.dismiss()
        holder.profile.setMobileNumberType = 1
        holder.profile.etOTP!!.visibility = View.VISIBLE
        holder.profile.tvMobileNumber!!.visibility = View.VISIBLE
        holder.profile.tvMobileNumber!!.text = holder.profile.mobileNumberNew
        holder.profile.etReportUser!!.visibility = View.GONE
        // Auto-verification supplies the credential directly, so sign-in goes ahead without the
        // user typing the code.
        holder.profile.signInWithPhoneAuthCredential(credential)
    }

    override fun onVerificationFailed(ex: FirebaseException) {
        holder.profile.dialogProgress?.dismiss()
        holder.profile.dialogOK(holder.profile.activity!!,
                holder.profile.resources.getString(R.string.whoops),
                ex.message!!)
        holder.profile.setMobileNumberType = 0
        // Both branches are empty; every failure gets only the dialog above.
        if (ex is FirebaseAuthInvalidCredentialsException) {
            // Invalid request
        } else if (ex is FirebaseTooManyRequestsException) {
            // The SMS quota for the project has been exceeded
        }
    }

    override fun onCodeSent(verificationId: String?, token: PhoneAuthProvider.ForceResendingToken) {
        holder.profile.setMobileNumberType = 1
        // Kept, with the resend token, so a typed code or a resend can later refer to this
        // request; a null id throws here.
        holder.profile.storedVerificationId = verificationId!!
        holder.profile.resendToken = token
        holder.profile.etOTP!!.visibility = View.VISIBLE
        holder.profile.etReportUser!!.visibility = View.GONE
        holder.profile.tvMobileNumber!!.visibility = View.VISIBLE
        holder.profile.tvMobileNumber!!.text = holder.profile.mobileNumberNew
        holder.profile.dialogProgress?.dismiss()
    }
}
