package com.it.squads.chat.utils

import android.view.View

/**
 * Forwards a long press on a chat row to the callback with the row's position; the press is
 * always consumed.
 */
class OnLongClickListenerApp(
    private val position: Int,
    private val callback: OnLongClickCallback
) : View.OnLongClickListener {

    interface OnLongClickCallback {
        fun onLongClicked(view: View, position: Int)
    }

    override fun onLongClick(view: View): Boolean {
        callback.onLongClicked(view, position)
        // Returning true marks the press handled, so no ordinary click follows on release.
        return true
    }
}
