/*
 * Handles a tap on one age option by closing the profile's bottom sheet and writing the age into
 * the age field.
 */
package com.it.squads.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.it.squads.R
import com.it.squads.util.Utilities

class EditProfileAgeClickListener(
    private val age: String,
    private val profile: EditProfile,
    @SuppressLint("StaticFieldLeak")
    private val activity: Activity,
    @SuppressLint("StaticFieldLeak")
    private val recyclerView: LinearLayout
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Both bottomSheetDialog and view are asserted non-null, so a tap after either has been
        // cleared throws.
        profile.bottomSheetDialog!!.dismiss()
        // Only the first letter is changed to upper case, through Utilities.upperCaseFirst.
        profile.view!!.findViewById<TextView>(R.id.tvSelectAge).text = Utilities.upperCaseFirst(age)
    }
}
