/*
 * A home-screen fragment that unlocks the host activity's drawer, hides its header, and shows a
 * bold email followed by a profile-incomplete message. Taps open an edit or profile screen on top
 * of this one, or toggle navigation. Child screens are added with this fragment as their target,
 * so their results arrive in onActivityResult. That method rebuilds the header and listeners, and
 * once the user has a gender it replaces the container with the search screen. appSession must be
 * set in onCreate before any view setup, because both initView and onClick dereference its user.
 */
package com.it.squads.ui

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.content.Intent
import androidx.drawerlayout.widget.DrawerLayout
import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.util.AppSession
import com.it.squads.util.BaseInterface
import com.it.squads.util.Utilities

class Home : BaseFragment(),View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = arguments
        // Both singletons are obtained through the host activity, so this requires the fragment to
        // be attached when onCreate runs.
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)
        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        mgr!!.showSoftInput(view, 0)
    }



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try{
            // Setup errors are printed rather than thrown, so the screen can end up partly wired
            // instead of crashing.
            super.onViewCreated(view, savedInstanceState)
            initHeader()
            initView()
            setData()

        }catch (e:Exception){
            e.printStackTrace()
        }

    }




    private fun initHeader() {
        // A detached fragment skips header setup; the casts below assume the host is MainActivity.
        if (activity == null)
            return
        (activity as MainActivity).setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        (activity as MainActivity).setHeaderVisibility(View.GONE)
    }

    private fun initView() {
        try{
            requireView().findViewById<ImageView>(R.id.ivProfile)!!.setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivDrawerToggle)!!.setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.cvUpdate)!!.setOnClickListener(this)
            // The message is HTML with the user's email in bold, followed by the localized string;
            // a null user throws here and is caught below.
            requireView().findViewById<TextView>(R.id.tvMessage)!!.setText(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    Html.fromHtml("<b>"+appSession!!.user!!.email +"</b>"+" "+getString(R.string.your_profile_not_completed_now_we_need_more))
                else
                    Html.fromHtml("<b>"+appSession!!.user!!.email +"</b>"+" "+getString(R.string.your_profile_not_completed_now_we_need_more))
              )

        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    override fun onClick(v: View?) {
        // The clicked view is matched by reference against the views found in the layout.
        if (v == requireView().findViewById<TextView>(R.id.cvUpdate)) {
            // The listener is cleared so repeated taps cannot add a second EditProfile; initView,
            // run again from onActivityResult, restores it.
            v!!.setOnClickListener(null)
            fragment = EditProfile()
            bundle = Bundle()
            fragment!!.setArguments(bundle)
            // Request code 9090 with this fragment as target routes the child's result back to
            // onActivityResult.
            fragment!!.setTargetFragment(this, 9090)
            addFragmentWithoutRemove(R.id.container, fragment!!, "EditProfile")
        }  else if (v == requireView().findViewById<ImageView>(R.id.ivDrawerToggle)) {
            (activity as MainActivity).toggleNavigation()
        }  else if (v == requireView().findViewById<ImageView>(R.id.ivProfile)) {
            // An empty gender counts as an incomplete profile, so tapping the avatar takes the
            // update path instead of opening UserProfile.
            if(appSession!!.user!!.gender.isEmpty())
                requireView().findViewById<TextView>(R.id.cvUpdate)!!.performClick()
            else{
                v!!.setOnClickListener(null)
                fragment = UserProfile()
                bundle = Bundle()
                fragment!!.setArguments(bundle)
                fragment!!.setTargetFragment(this, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "UserProfile")
            }

        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == BaseInterface.PHONE_STATE && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // This runs only when the first permission is denied and the system will no longer
                // show a rationale for it; a denial that can still be explained does nothing.
                if (!shouldShowRequestPermissionRationale(permissions[0]))
                    askForRational()
            }
        }
    }

    /**
     * This reacts to any request or result code. It re-enables the listeners cleared in onClick,
     * and if a gender is now set, it moves on to Search.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initHeader()
        setData()
        initView()
        if(appSession!!.user!!.gender.isNotEmpty())
            replaceFragmentWithoutBack(R.id.container,Search(),"Search")

    }

    private fun setData(){


    }

}
