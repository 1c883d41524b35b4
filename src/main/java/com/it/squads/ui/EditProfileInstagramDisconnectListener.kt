/*
 * Once the Instagram dialog returns, it sends an add-social update that blanks the profile's
 * Instagram id, token and post, tagged disconnect.
 */
package com.it.squads.ui

import com.it.squads.dialog.DialogInstagramLogin

class EditProfileInstagramDisconnectListener(private val callback: EditProfileInstagramDisconnectConfirmListener) : DialogInstagramLogin.DialogInstagramLoginListener {
    override fun onGetAccessToken(accessToken: String) {
        val profile = callback.profile
        // upValues is shared with the profile, so it is cleared first to drop keys from any
        // earlier update.
        profile.upValues.clear()
        profile.upValues["token"] = profile.appSession!!.user!!.token
        profile.upValues["instagram_id"] = ""
        profile.upValues["instagram_token"] = ""
        profile.upValues["instagram_post"] = ""
        profile.checkPreUpdateData("add-social")
        profile.updateDataViewModel!!.updateData(profile.upValues, profile.appSession!!, profile.utilities!!, "add-social", arrayOf("disconnect"))
    }
}
