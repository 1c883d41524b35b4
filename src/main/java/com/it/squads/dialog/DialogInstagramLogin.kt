/*
 * Shows a full-screen web page in a dialog that either runs a token login or signs the user out,
 * and reports the outcome to one listener. The constructor sets up the window, shows the progress
 * row, loads either the logout page or requestUrl, and then installs a WebViewClient whose two
 * callbacks do the rest. In login mode the token is read from the fragment of the finished page's
 * URL. In logout mode the listener gets an empty string and the dialog closes.
 */
package com.it.squads.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import com.it.squads.R

class DialogInstagramLogin(
    context: Context,
    listener: DialogInstagramLoginListener,
    isLogout: Boolean = false
) : Dialog(context) {

    /**
     * Built on first use from the base_url and client_id string resources. response_type=token
     * asks for the token to come back in the redirect's fragment rather than in the query, and
     * onPageFinished parses that fragment.
     */
    private val requestUrl: String by lazy {
        context.getString(R.string.base_url) +
                "oauth/authorize/?client_id=" + context.resources.getString(R.string.client_id) + "&redirect_uri=https://app-host.example/&response_type=token&display=touch&scope=public_content"
    }

    init {
        try {
            // The title feature must be requested before setContentView, or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_instagram_login)
            setCanceledOnTouchOutside(false)
            setCancelable(true)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            val webSettings = findViewById<WebView>(R.id.webView).settings
            webSettings.javaScriptEnabled = true
            val llProgress = findViewById<LinearLayout>(R.id.llProgress)
            llProgress.visibility = View.VISIBLE
            if (isLogout) {
                findViewById<WebView>(R.id.webView).loadUrl("https://instagram.com/accounts/logout")
            } else {
                findViewById<WebView>(R.id.webView).loadUrl(requestUrl)
            }
            findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
                // Returning false lets the WebView load every URL itself. This hook only closes
                // the dialog, on the redirect prefix or in logout mode, and hides the progress
                // row.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    if (url!!.startsWith("https://app-host.example/")) {
                        dismiss()
                    }
                    if (isLogout) {
                        dismiss()
                    }
                    val llProgress = findViewById<LinearLayout>(R.id.llProgress)
                    llProgress.visibility = View.GONE
                    return false
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    if (isLogout) {
                        listener.onGetAccessToken("")
                        dismiss()
                        return
                    }
                    // Example: for a fragment of access_token=abc123 the last '=' is at index 12,
                    // so the token is the substring from 13, abc123. Any other finished page just
                    // hides the progress row.
                    if (url!!.contains("access_token=")) {
                        val uri = Uri.parse(url)
                        val fragment = uri.encodedFragment
                        // The token value follows the last '=' of the fragment
                        val index = fragment.lastIndexOf("=") + 1
                        val token = fragment.substring(index)
                        listener.onGetAccessToken(token)
                        dismiss()
                        val llProgress = findViewById<LinearLayout>(R.id.llProgress)
                        llProgress.visibility = View.GONE
                    } else {
                        val llProgress = findViewById<LinearLayout>(R.id.llProgress)
                        llProgress.visibility = View.GONE
                    }
                }
            }
        } catch (e: Exception) {
            // Setup errors are only printed, and the constructor still returns a dialog that may
            // be only partly set up.
            e.printStackTrace()
        }
    }

    /**
     * Receives the token after a login, or an empty string after a logout.
     */
    interface DialogInstagramLoginListener {
        fun onGetAccessToken(accessToken: String)
    }
}
