package com.it.squads.ui

import android.view.View
import android.widget.Toast

import com.google.firebase.FirebaseException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

internal class VerificationCallbacks(private val listener: BottomSheetClickListener) :
    PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

    /**
     * Called when the code is verified without manual entry; the form switches to OTP mode and
     * signs in at once.
     */
    override fun onVerificationCompleted(credential: PhoneAuthCredential) {
        if (listener.friend.dialogProgress != null)
            listener.friend.dialogProgress!!.dismiss()
        // Value 1 marks the OTP step; onVerificationFailed sets it back to 0 so the number can be
        // entered again.
        listener.friend.setMobileNumberType = 1
        listener.friend.etOTP!!.visibility = View.VISIBLE
        listener.friend.tvMobileNumber!!.visibility = View.VISIBLE
        listener.friend.tvMobileNumber!!.text = listener.friend.mobileNumber
        listener.friend.etReportUser!!.visibility = View.GONE
        listener.friend.signInWithPhoneAuthCredential(credential)
    }

    override fun onVerificationFailed(e: FirebaseException) {
        if (listener.friend.dialogProgress != null)
            listener.friend.dialogProgress!!.dismiss()
        // The raw exception text is shown in a toast.
        Toast.makeText(listener.friend.activity!!, e.toString(), Toast.LENGTH_SHORT).show()
        listener.friend.setMobileNumberType = 0
    }

    override fun onCodeSent(
        verificationId: String,
        token: PhoneAuthProvider.ForceResendingToken
    ) {
        listener.friend.setMobileNumberType = 1
        // The verification id and resend token are kept so the typed OTP can be checked and the
        // code resent later.
        listener.friend.storedVerificationId = verificationId
        listener.friend.resendToken = token
        listener.friend.etOTP!!.visibility = View.VISIBLE
        listener.friend.etReportUser!!.visibility = View.GONE
        listener.friend.tvMobileNumber!!.visibility = View.VISIBLE
        listener.friend.tvMobileNumber!!.text = listener.friend.mobileNumber
        if (listener.friend.dialogProgress != null)
            listener.friend.dialogProgress!!.dismiss()
    }
}
