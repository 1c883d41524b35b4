/*
 * Shows the splash layout. When the arguments carry isLogout, it goes straight to Welcome.
 * Otherwise it starts auto-login and, after three seconds, opens MainActivity if the session holds
 * a user, or replaces itself with Welcome if not. The delayed block is posted on the fragment's
 * own Handler, and onDestroyView clears that Handler so the navigation cannot fire once the view
 * is gone.
 */
package com.it.squads.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.StartActivity
import com.it.squads.tasks.AutoLoginTask
import com.it.squads.util.AppSession

class Splash : BaseFragment() {
    private val handler = Handler()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.splash, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            super.onViewCreated(view, savedInstanceState)
            initHeader()
            bundle = arguments
            appSession = AppSession.getInstance(activity!!)
            mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            mgr!!.showSoftInput(view, 0)

            /*
             * When User Logs out SplashScreen is Not Visible.....
             */
            if (bundle != null) {
                // isLogout defaults to false, so arguments without the key still go through
                // auto-login.
                if (bundle!!.getBoolean("isLogout", false)) {
                    replaceFragmentWithoutBack(R.id.container, Welcome(), "Welcome")
                    return
                }
            }

            // The user check below runs three seconds later and reads the session as it is at that
            // time, not as it is now.
            AutoLoginTask(activity!!).getData()
            handler.postDelayed({
                if (appSession!!.user != null) {
                    val intent = Intent(activity, MainActivity::class.java)
                    // These flags open MainActivity in a new task and clear activities above it;
                    // finishing this activity then drops the start screen from the back stack.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    startActivity(intent)
                    activity!!.finish()
                } else {
                    replaceFragmentWithoutBack(R.id.container, Welcome(), "Welcome")
                }
            }, (3 * 1000).toLong())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A null token removes every pending callback and message, including the delayed
        // navigation.
        handler.removeCallbacksAndMessages(null)
    }

    private fun initHeader() {
        if (activity == null) {
            return
        }

        (activity as StartActivity).setHeaderVisibility(View.GONE)
    }

}
