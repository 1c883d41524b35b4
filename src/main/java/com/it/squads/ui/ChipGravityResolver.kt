/*
 * Makes every chip in a chips layout centered, whatever its position.
 */
package com.it.squads.ui

import android.view.Gravity

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver

internal object ChipGravityResolver : IChildGravityResolver {
    override fun getItemGravity(position: Int): Int = Gravity.CENTER
}
