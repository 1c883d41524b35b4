package com.it.squads.util

import android.content.Context
import android.os.PowerManager

/**
 * Wakes the device for an incoming push. Nothing calls release(), so the lock lets go by itself
 * after a few seconds.
 */
object WakeLocker {

    private var wakeLock: PowerManager.WakeLock? = null

    fun acquire(context: Context) {
        // Any previous lock is dropped first, so at most one lock is held.
        release()
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Squads:WakeLock")
        // The lock is released automatically after 10 seconds.
        wakeLock!!.acquire(10 * 1000L)
    }

    fun release() {
        if (wakeLock?.isHeld == true) {
            wakeLock!!.release()
        }
        wakeLock = null
    }
}
