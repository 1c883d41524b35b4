package com.it.squads.util

import android.content.Context
import android.location.LocationManager

/**
 * The device position from the last fix of the network or GPS provider (GPS wins when both have
 * one). canGetLocation() tells whether either provider is on; without a fix both coordinates stay 0.
 * Callers ask for the location permission first.
 */
class GPSTracker(context: Context) {

    private var isProviderEnabled = false
    var latitude = 0.0
        private set
    var longitude = 0.0
        private set

    init {
        try {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Network is read first and GPS second, so a GPS fix overwrites a network fix.
            for (provider in arrayOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)) {
                if (!locationManager.isProviderEnabled(provider)) continue
                // This is set even when the provider has no fix, so canGetLocation() can be true
                // while both coordinates are 0.
                isProviderEnabled = true
                val location = locationManager.getLastKnownLocation(provider) ?: continue
                latitude = location.latitude
                longitude = location.longitude
            }
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    fun canGetLocation(): Boolean {
        return isProviderEnabled
    }
}
