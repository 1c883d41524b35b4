/*
 * Handles a tap on one sign option by closing the profile's bottom sheet and showing the sign
 * text, unchanged, in the sign field.
 */
package com.it.squads.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.it.squads.R

class EditProfileSignClickListener(
    private val sign: String,
    private val profile: EditProfile,
    @SuppressLint("StaticFieldLeak")
    private val activity: Activity,
    @SuppressLint("StaticFieldLeak")
    private val recyclerView: LinearLayout
) : View.OnClickListener {

    override fun onClick(v: View) {
        profile.bottomSheetDialog!!.dismiss()
        profile.view!!.findViewById<TextView>(R.id.tvSelectSign).text = sign
    }
}
