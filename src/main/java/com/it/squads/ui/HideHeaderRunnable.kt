/*
 * Runnable that hides the header of the given MainActivity when it runs.
 */
package com.it.squads.ui

import android.view.View

import com.it.squads.MainActivity

internal class HideHeaderRunnable(private val mActivity: MainActivity) : Runnable {
    override fun run() {
        mActivity.setHeaderVisibility(View.GONE)
    }
}
