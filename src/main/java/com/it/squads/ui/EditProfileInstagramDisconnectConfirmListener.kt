/*
 * On yes, opens the Instagram login dialog in its flagged mode with a disconnect listener, and no
 * does nothing.
 */
package com.it.squads.ui

import com.it.squads.dialog.DialogConfirm
import com.it.squads.dialog.DialogInstagramLogin

class EditProfileInstagramDisconnectConfirmListener(val profile: EditProfile) : DialogConfirm.OnDialogConfirmListener {
    override fun onYes() {
        DialogInstagramLogin(profile.activity!!, EditProfileInstagramDisconnectListener(this), true).show()
    }

    override fun onNo() {}
}
