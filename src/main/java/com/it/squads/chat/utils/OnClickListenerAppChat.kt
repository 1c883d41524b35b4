package com.it.squads.chat.utils

import android.view.View

/**
 * Forwards a tap on a chat row to the callback with the row's position and its message type.
 */
class OnClickListenerAppChat(
    private val position: Int,
    private val callback: OnClickCallback,
    private val type: String
) : View.OnClickListener {

    interface OnClickCallback {
        fun onClicked(view: View, position: Int, type: String)
    }

    /**
     * Position and type are fixed when the listener is built, so a reused row needs a new
     * listener.
     */
    override fun onClick(view: View) {
        callback.onClicked(view, position, type)
    }
}
