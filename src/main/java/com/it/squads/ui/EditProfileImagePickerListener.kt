/*
 * Routes each source chosen in the image picker dialog to the profile screen. Gallery and camera
 * clear isSocialMediaImage before they open. Instagram opens the user's images when a token is
 * stored and otherwise starts a login with isFromImage set. Facebook sets isSocialMediaImage,
 * checks permissions, and only then clicks the Facebook login button.
 */
package com.it.squads.ui

import android.Manifest
import com.facebook.login.widget.LoginButton
import com.it.squads.R
import com.it.squads.dialog.DialogImagePicker
import com.it.squads.util.BaseInterface

internal class EditProfileImagePickerListener(private val callback: EditProfileImageClickCallback) : DialogImagePicker.OnDialogListener {
    override fun onCancel() {}
    override fun onDevice() {
        callback.profile.isSocialMediaImage = false
        callback.profile.openGallery()
    }

    override fun onCamera() {
        callback.profile.isSocialMediaImage = false
        callback.profile.openCamera()
    }

    override fun onInstagram() {
        // An empty stored Instagram token leads to a login first.
        if (callback.profile.appSession!!.user!!.instagramToken.isNotEmpty()) {
            callback.profile.openInstaImage()
        } else {
            // isFromImage is set before initInstagram so the profile knows the login came from the
            // image picker.
            callback.profile.isFromImage = true
            callback.profile.initInstagram()
        }
    }

    override fun onFacebook() {
        callback.profile.isSocialMediaImage = true
        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val permissionCode = arrayOf(BaseInterface.READ_EXTERNAL_STORAGE, BaseInterface.WRITE_EXTERNAL_STORAGE, BaseInterface.CAMERA_PERMISSION)
        val permission = callback.profile.checkPermission(
            permissions,
            permissionCode
        )
        // If checkPermission returns false, nothing more happens here.
        if (!permission) return
        callback.profile.view!!.findViewById<LoginButton>(R.id.fbLoginButton).performClick()
    }
}
