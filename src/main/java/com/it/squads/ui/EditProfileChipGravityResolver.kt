/*
 * Gravity resolver for a chips layout manager that centres every child, whatever its position.
 */
package com.it.squads.ui

import android.view.Gravity
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver

object EditProfileChipGravityResolver : IChildGravityResolver {
    override fun getItemGravity(position: Int) = Gravity.CENTER
}
