package com.it.squads.ui

import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.PhoneAuthCredential
import com.it.squads.BaseFragment
import com.it.squads.R
import com.it.squads.data.updatedata.UpdateDataView
import com.it.squads.instagram.InstagramApp

/**
 * Edits the profile's mobile number through phone auth and links an Instagram account.
 */
class EditProfile : BaseFragment(), View.OnClickListener, UpdateDataView {
    var bottomSheetDialog: BottomSheetDialog? = null
    var etReportUser: EditText? = null
    var etOTP: EditText? = null
    var tvMobileNumber: TextView? = null
    override val upValues = HashMap<String, String>()
    var mobileNumberNew: String? = ""
    private lateinit var mInstagramApp: InstagramApp
    private var mAuth: FirebaseAuth = FirebaseAuth.getInstance()

    private fun showBottomSheetDialog() {
        bottomSheetDialog = BottomSheetDialog(activity!!, R.style.SheetDialog)
        val view = activity!!.layoutInflater.inflate(R.layout.bottom_sheet_mobile_check, null)
        var tvReport = view.findViewById<TextView>(R.id.tvReport)
        var tvCancel = view.findViewById<TextView>(R.id.tvCancel)
        etReportUser = view.findViewById(R.id.etReportUser)
        etOTP = view.findViewById(R.id.etotp)
        tvMobileNumber = view.findViewById(R.id.tvMobileNumber)

        // A number already on the session user fills the input in advance; an empty one leaves the
        // field blank and mobileNumberNew as an empty string.
        if (appSession!!.user!!.mobileNumber.isNotEmpty()) {
            mobileNumberNew = appSession!!.user!!.mobileNumber
            etReportUser!!.setText(mobileNumberNew)
        }

        tvReport.setOnClickListener(EditProfileShowBottomSheetDialogListener(this))
        tvCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Cancelling returns setMobileNumberType to 0 before the sheet closes, so the next
                // opening starts from the number step.
                setMobileNumberType = 0

                bottomSheetDialog!!.dismiss()
            }
        })

        tvMobileNumber!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Tapping the shown number goes back to number entry: the number input is shown,
                // the OTP input is hidden and its text cleared, so a stale code is not reused.
                setMobileNumberType = 0

                etReportUser!!.visibility = View.VISIBLE
                etOTP!!.visibility = View.GONE
                tvMobileNumber!!.visibility = View.GONE

                etOTP!!.setText("")


            }
        })


        bottomSheetDialog!!.setContentView(view)
        bottomSheetDialog!!.show()
    }



    // Signs in with the phone credential and, on success, sends the new mobile number to the server
    internal fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        mAuth.signInWithCredential(credential).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // The number sent is the one held in mobileNumberNew when sign-in completes, so a
                // later edit of that field changes what is stored on the server.
                sendMobileNumberToServer(mobileNumberNew!!)
                val user: FirebaseUser? = task.result?.user


            } else {

                val invalidCredentials = task.exception is FirebaseAuthInvalidCredentialsException

                Toast.makeText(activity!!, "Invalid OTP", Toast.LENGTH_SHORT).show()
            }
        }
    }




    fun  sendMobileNumberToServer(phoneNumber: String)
    {
        // Clearing first keeps keys from an earlier request out of this one; only the token and
        // the new number are sent.
        upValues.clear()
        upValues.put("token", appSession!!.user!!.token)
        upValues.put("mobile_number", phoneNumber)
        checkPreUpdateData("update-mobile-number")
        updateDataViewModel!!.updateData(upValues, appSession!!, utilities!!, "update-mobile-number")
    }

    internal fun initInstagram() {
        // This throws if the fragment has no activity, because the let result is forced non-null.
        mInstagramApp = activity?.let {
            InstagramApp(
                    it, resources.getString(R.string.instagram_app_id),
                    resources.getString(R.string.instagram_app_secret),
                    resources.getString(R.string.instagram_redirect_url)
            )
        }!!
        mInstagramApp.setListener(object : InstagramApp.OAuthAuthenticationListener {
            override fun onSuccess() {
                mInstagramApp.fetchUserInfo(handler, true)
            }

            override fun onFail(error: String) {
                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show()
            }
        })

        // The stored access token is reset before authorize, so each call asks the user to log in
        // again.
        mInstagramApp.resetAccessToken()
        mInstagramApp.authorize()

    }



}
