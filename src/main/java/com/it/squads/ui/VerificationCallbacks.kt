/*
 * Receives Firebase phone-number verification events on behalf of the InviteFriend screen reached
 * through the listener. A code sent or an automatic verification both show the OTP field and the
 * phone number, hide etReportUser and set setMobileNumberType to 1. Only automatic verification
 * goes straight on to sign in with the credential. A failure shows the error and sets the type
 * back to 0.
 */
package com.it.squads.ui

import android.view.View
import android.widget.Toast

import com.google.firebase.FirebaseException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

internal class VerificationCallbacks(private val listener: BottomSheetClickListener) :
    PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

    override fun onVerificationCompleted(credential: PhoneAuthCredential) {
        // The progress dialog may never have been created, so it is dismissed only when present.
        if (listener.inviteFriend.dialogProgress != null)
            listener.inviteFriend.dialogProgress!!.dismiss()
        listener.inviteFriend.setMobileNumberType = 1
        listener.inviteFriend.etOTP!!.visibility = View.VISIBLE
        listener.inviteFriend.tvMobileNumber!!.visibility = View.VISIBLE
        listener.inviteFriend.tvMobileNumber!!.text = listener.inviteFriend.mobileNumber
        listener.inviteFriend.etReportUser!!.visibility = View.GONE
        // Sign-in runs only after the OTP views are shown, so the screen is already in OTP mode
        // when it happens.
        listener.inviteFriend.signInWithPhoneAuthCredential(credential)
    }

    override fun onVerificationFailed(e: FirebaseException) {
        if (listener.inviteFriend.dialogProgress != null)
            listener.inviteFriend.dialogProgress!!.dismiss()
        // The raw exception text is shown to the user as a short toast.
        Toast.makeText(listener.inviteFriend.activity!!, e.toString(), Toast.LENGTH_SHORT).show()
        listener.inviteFriend.setMobileNumberType = 0
    }

    override fun onCodeSent(
        verificationId: String,
        token: PhoneAuthProvider.ForceResendingToken
    ) {
        listener.inviteFriend.setMobileNumberType = 1
        // Firebase needs this id together with the code the user enters to build a credential, and
        // the token allows a resend.
        listener.inviteFriend.storedVerificationId = verificationId
        listener.inviteFriend.resendToken = token
        listener.inviteFriend.etOTP!!.visibility = View.VISIBLE
        listener.inviteFriend.etReportUser!!.visibility = View.GONE
        listener.inviteFriend.tvMobileNumber!!.visibility = View.VISIBLE
        listener.inviteFriend.tvMobileNumber!!.text = listener.inviteFriend.mobileNumber
        // The dialog is dismissed last, after the OTP views are in place.
        if (listener.inviteFriend.dialogProgress != null)
            listener.inviteFriend.dialogProgress!!.dismiss()
    }
}
