/*
 * Runs the app's entry screen: it sets a layout with a header, keeps the launching intent extras,
 * starts a BaseUrlTask and then either shows an update prompt or goes straight to the Splash
 * fragment in the container. That choice depends on the urls read from AppSession at that moment.
 * Back handling ignores Back while Splash is showing, asks before exiting when the back stack is
 * empty and otherwise pops normally, and the header's option icon runs the same back logic.
 */
package com.it.squads

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.it.squads.dialog.DialogAppUpdate
import com.it.squads.dialog.DialogConfirm
import com.it.squads.tasks.BaseUrlTask
import com.it.squads.ui.Splash
import com.it.squads.util.AppSession

class StartActivity : BaseActivity(), View.OnClickListener {

    public override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_start)
            // Portrait is forced only on API levels below 26; newer ones leave
            // requestedOrientation untouched.
            if (Build.VERSION.SDK_INT < 26) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            if (intent != null) {
                bundle = intent.extras
            }
            BaseUrlTask(this).getData()
            hideKeyboard(this)
            findViewById<ImageView>(R.id.ivOptionHeader).setOnClickListener(this)
            gotoThisWay()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setHeaderVisibility(visibility: Int) {
        val layout = findViewById<RelativeLayout>(R.id.rlHeader)
        layout.visibility = visibility
    }

    fun setHeaderTitle(title: String) {
        val textView = findViewById<TextView>(R.id.tvTitleHeader)
        textView.text = title
    }

    override fun onClick(view: View?) {
        // Only the header option icon is handled; the keyboard is hidden first when some view has
        // focus, then it acts like Back.
        if (view == findViewById<ImageView>(R.id.ivOptionHeader)) {
            if (currentFocus != null) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
            }
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        try {
            // The double bang throws when the container is empty, and the catch below swallows
            // that so Back does nothing. While Splash is shown, Back is ignored.
            val fragment = supportFragmentManager.findFragmentById(R.id.container)!!
            if (fragment.tag != null && fragment.tag == "Splash") {
                return
            }
            // With no back stack entries Back would finish the activity, so a confirm dialog asks
            // first; No takes no action here.
            if (supportFragmentManager.backStackEntryCount <= 0) {
                DialogConfirm(this, resources.getString(R.string.exit_confirm), object : DialogConfirm.OnDialogConfirmListener {
                    override fun onYes() {
                        finish()
                    }

                    override fun onNo() {

                    }
                }).show()
            } else {
                super.onBackPressed()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun showSnackBar(message: String) {
        try {
            val snackbar = Snackbar
                    .make(findViewById<View>(android.R.id.content), message, Snackbar.LENGTH_SHORT)
                    .setAction("Action", null)

            val sbView = snackbar.view
            val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
            textView.setTextColor(ContextCompat.getColor(this, R.color.white))
            snackbar.view.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent_blur))
            snackbar.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun hideKeyboard(activity: Activity) {
        try {
            val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Check if no view has focus:
            val currentFocusedView = activity.currentFocus
            // With nothing focused, a new View stands in so the call gets a View instead of null.
            inputManager.hideSoftInputFromWindow((currentFocusedView ?: View(activity)).windowToken, 0)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun gotoThisWay() {
        val appSession = AppSession.getInstance(this)
        val urls = appSession.urls
        if (urls != null) {
            // Either value, compared ignoring case, hides the header and shows the update dialog;
            // any other value, or null urls, falls through to Splash.
            if (urls.isUpdateAndroid.equals("forcefully", ignoreCase = true) || urls.isUpdateAndroid.equals("optional", ignoreCase = true)) {
                val layout = findViewById<RelativeLayout>(R.id.rlHeader)
                layout.visibility = View.GONE
                DialogAppUpdate(this, urls.updateMessage, urls.isUpdateAndroid, object : DialogAppUpdate.OnDialogConfirmListener {
                    override fun onYes() {
                        try {
                            // Tries the Play Store app through the market scheme and, when no
                            // activity handles it, opens the store web page instead; Splash is not
                            // loaded on this path.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                            startActivity(intent)
                        } catch (anfe: ActivityNotFoundException) {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                            startActivity(intent)
                        }

                    }

                    override fun onNo() {
                        // Declining the update loads Splash the same way as the default path
                        // below, with the launch extras as arguments.
                        fragment = Splash()
                        fragment!!.arguments = bundle
                        replaceFragment(R.id.container, fragment!!, "Splash")
                    }
                }).show()
                return
            }
        }
        fragment = Splash()
        fragment!!.arguments = bundle
        replaceFragment(R.id.container, fragment!!, "Splash")
    }

}
