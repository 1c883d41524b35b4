package com.it.squads.instagram

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.view.ViewGroup
import android.view.Window
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.it.squads.R
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL

/**
 * Instagram's token login: authorize() shows the login page in a WebView and keeps the token that
 * the redirect carries; fetchUserInfo() reads the account and its images on a background thread and
 * reports WHAT_FINALIZE (or WHAT_ERROR) on the given Handler.
 */
class InstagramApp(
    private val context: Context,
    private val clientId: String,
    clientSecret: String,
    private val redirectUrl: String
) {
    /**
     * resetAccessToken clears this whole file, so anything else stored here is lost with the
     * token.
     */
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE)
    private var listener: OAuthAuthenticationListener? = null

    /**
     * Filled by fetchUserInfo: "id", "username", "full_name" and, when asked for, "media" (a JSON
     * array of {"standard_url", "thumbnail_url"}).
     */
    val userInfo: HashMap<String, String> = HashMap()

    /**
     * Empty when no login has succeeded yet or after resetAccessToken.
     */
    val token: String
        get() = sharedPreferences.getString("access_token", "")!!

    fun setListener(listener: OAuthAuthenticationListener) {
        this.listener = listener
    }

    /**
     * Forgets the kept token, the user data and the login page's cookies, so the next authorize asks
     * the user to log in again.
     */
    fun resetAccessToken() {
        sharedPreferences.edit().clear().apply()
        userInfo.clear()
        // Null means no callback is wanted for when the removal finishes.
        CookieManager.getInstance().removeAllCookies(null)
    }

    fun authorize() {
        val dialog = Dialog(context)
        val webView = WebView(context)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Every page other than the redirect keeps loading inside the WebView.
                if (!url.startsWith(redirectUrl)) {
                    return false
                }
                // The dialog closes on any redirect, whether or not the login succeeded.
                dialog.dismiss()
                // The redirect carries the token after "#access_token="; without it the login was refused.
                if (url.contains("#access_token=")) {
                    // Everything after the marker is kept: "<redirect>#access_token=abc" stores
                    // "abc".
                    sharedPreferences.edit().putString("access_token", url.substringAfter("#access_token=")).apply()
                    listener?.onSuccess()
                } else {
                    listener?.onFail(context.getString(R.string.social_connect_error))
                }
                // Returning true stops the WebView from loading the redirect page itself.
                return true
            }
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // response_type=token asks for the token in the redirect's fragment, which the client
        // above reads.
        webView.loadUrl(context.getString(R.string.base_url) + "oauth/authorize/?client_id=" + clientId + "&redirect_uri=" + redirectUrl + "&response_type=token")
        dialog.show()
    }

    /**
     * The token is appended directly to the configured URLs, so those strings must end where the
     * token belongs.
     */
    fun fetchUserInfo(handler: Handler, withMedia: Boolean) {
        // Both requests block, so they run off the main thread; results go into userInfo and are
        // reported only through the handler.
        Thread {
            var what = WHAT_FINALIZE
            try {
                // An HTTP error, a missing "data" object or bad JSON lands in the catch below and
                // reports WHAT_ERROR.
                val instagramUserJSONObject = JSONObject(URL(context.getString(R.string.get_user_info_url) + token).readText())
                val userData: JSONObject = instagramUserJSONObject.getJSONObject("data")
                userInfo["id"] = userData.getString("id")
                userInfo["username"] = userData.getString("username")
                // optString gives "" when full_name is absent, while a missing id or username
                // fails the whole call.
                userInfo["full_name"] = userData.optString("full_name")
                if (withMedia) {
                    // If this request fails, the id, username and full_name written above stay in
                    // userInfo although WHAT_ERROR is sent.
                    val rootObject = JSONObject(URL(context.getString(R.string.get_user_media_info_url) + token).readText())
                    val resultArray: JSONArray = JSONArray()
                    val dataJSONArray: JSONArray = rootObject.getJSONArray("data")
                    // Keeps only entries whose "type" is "image" and that have
                    // "images". Each becomes {"standard_url", "thumbnail_url"}. An
                    // entry lacking either nested object throws JSONException, which
                    // drops the whole list.
                    for (i in 0 until dataJSONArray.length()) {
                        val mediaNodeJSONObject: JSONObject = dataJSONArray.getJSONObject(i)
                        if (mediaNodeJSONObject.has("images") && mediaNodeJSONObject.has(
                                "type"
                            ) && mediaNodeJSONObject.getString("type") == "image"
                        ) {
                            val dataJSONObject: JSONObject = JSONObject()
                            val imagesJSONObject: JSONObject =
                                mediaNodeJSONObject.getJSONObject("images")
                            val standardResolution: JSONObject =
                                imagesJSONObject.getJSONObject("standard_resolution")
                            dataJSONObject.put("standard_url", standardResolution.getString("url"))
                            val thumbnail: JSONObject = imagesJSONObject.getJSONObject("thumbnail")
                            dataJSONObject.put("thumbnail_url", thumbnail.getString("url"))
                            resultArray.put(dataJSONObject)
                        }
                    }
                    // "media" is replaced only when every entry parsed.
                    userInfo["media"] = resultArray.toString()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                what = WHAT_ERROR
            }
            // arg1 is always 1; receivers tell success from failure by what alone.
            handler.sendMessage(handler.obtainMessage(what, 1, 0))
        }.start()
    }

    interface OAuthAuthenticationListener {
        fun onSuccess()
        fun onFail(error: String)
    }

    companion object {
        const val WHAT_FINALIZE = 0
        const val WHAT_ERROR = 1
    }
}
