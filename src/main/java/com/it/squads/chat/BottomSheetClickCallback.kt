/*
 * Supplies a shared click callback whose handler does nothing for any view or position.
 */
package com.it.squads.chat

import android.view.View

import com.it.squads.util.OnClickListenerApp

object BottomSheetClickCallback: OnClickListenerApp.OnClickCallback {
    override fun onClicked(view: View, position: Int) {

    }
}
