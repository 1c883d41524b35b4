/*
 * Handles a tap on one education option by closing the profile's bottom sheet and showing the
 * chosen topic's content in the education field.
 */
package com.it.squads.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.it.squads.R
import com.it.squads.dto.UrlDTO

class EditProfileEducationClickListener(
    private val topic: UrlDTO.DisputeTopic,
    private val profile: EditProfile,
    @SuppressLint("StaticFieldLeak")
    private val activity: Activity,
    @SuppressLint("StaticFieldLeak")
    private val recyclerView: LinearLayout
) : View.OnClickListener {
    override fun onClick(v: View) {
        profile.bottomSheetDialog!!.dismiss()
        // The topic's content text is shown as it is, with no change of case.
        profile.view!!.findViewById<TextView>(R.id.tvSelectEducation).text = topic.content
    }
}
