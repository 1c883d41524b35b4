/*
 * Shows the welcome layout and reads an optional "position" argument in onCreate. onViewCreated
 * fetches the AppSession again and branches on that position, catching and printing any exception
 * raised during view setup.
 */
package com.it.squads.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.it.squads.BaseFragment
import com.it.squads.R
import com.it.squads.util.AppSession

class WelcomeFragment : BaseFragment() {

    /**
     * Stays 0 when the arguments lack a "position" key.
     */
    private var position = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Relies on the fragment being attached; activity!! throws otherwise.
        appSession = AppSession.getInstance(activity!!)
        bundle = arguments
        if (bundle != null) {
            if (bundle!!.containsKey("position")) {
                position = bundle!!.getInt("position")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.welcome_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The try also covers super.onViewCreated, so a failure there is only printed and the view
        // still shows.
        try {
            super.onViewCreated(view, savedInstanceState)
            appSession = AppSession.getInstance(activity!!)
            // Only positions 0 and 1 have branches; any other value skips the when.
            when (position) {
                0 -> {
                }
                1 -> {
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
