/*
 * Receives the result of a Facebook login started from the profile screen. On success it asks the
 * Graph API for the user's own record and passes EditProfileGraphRequestCallback to handle the
 * reply, then logs out of Facebook. Cancel and error each show a long toast on the profile's
 * activity.
 */
package com.it.squads.ui

import android.os.Bundle
import android.widget.Toast
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

class EditProfileFacebookCallback(val profile: EditProfile) : FacebookCallback<LoginResult> {
    override fun onSuccess(loginResult: LoginResult) {
        try {
            // The callback gets this instance so it can reach the profile through it.
            val meRequest = GraphRequest.newMeRequest(loginResult.accessToken, EditProfileGraphRequestCallback(this))
            val parameter = Bundle().apply {
                // The fields parameter limits the reply to these keys, and picture is the one the
                // callback reads.
                putString("fields", "id,name,first_name,last_name,link,email,picture")
            }
            meRequest.parameters = parameter
            meRequest.executeAsync()
            LoginManager.getInstance().logOut()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCancel() {
        Toast.makeText(profile.activity, "Login cancelled by user!", Toast.LENGTH_LONG).show()
    }

    override fun onError(exception: FacebookException) {
        Toast.makeText(profile.activity, "Login unsuccessful!", Toast.LENGTH_LONG).show()
        exception.printStackTrace()
    }
}
