package com.it.squads.util

/**
 * A screen that handles the back key itself, called by MainActivity instead of popping it.
 */
interface OnBackPressedListener {
    /**
     * The implementation must close or pop the screen itself if back should leave it.
     */
    fun onBackPressed()
}
