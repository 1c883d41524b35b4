/*
 * Handles the Graph API reply for the logged-in Facebook user. If the reply carries a picture URL,
 * it asks the profile to load a large version of that user's picture.
 */
package com.it.squads.ui

import android.widget.Toast
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import org.json.JSONObject

class EditProfileGraphRequestCallback(private val callback: EditProfileFacebookCallback) : GraphRequest.GraphJSONObjectCallback {
    override fun onCompleted(me: JSONObject?, response: GraphResponse) {
        try {
            if (me == null) {
                Toast.makeText(callback.profile.activity, "User info is not getting!", Toast.LENGTH_LONG).show()
            } else {
                val fbId = me.optString("id")
                // optJSONObject returns null for a missing key, so a reply without picture or data
                // throws here, and the catch below takes it.
                val profileImageUrl = me.optJSONObject("picture").optJSONObject("data").optString("url")
                if (profileImageUrl.isNotEmpty()) {
                    // The URL is built from the id, and the returned picture URL only decides
                    // whether this call runs.
                    callback.profile.getImageFromFB("https://graph.facebook.com/$fbId/picture?type=large&width=1080")
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
