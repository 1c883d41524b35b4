package com.it.squads.ui

import android.view.View
import com.it.squads.MainActivity

/**
 * Shows the header of the host activity.
 */
class EditProfileInitHeaderRunnable(private val activity: MainActivity) : Runnable {
    override fun run() = activity.setHeaderVisibility(View.VISIBLE)
}
