/*
 * Scroller whose startScroll multiplies every requested duration by a settable factor, so whatever
 * owns it animates scrolls faster or slower.
 */
package com.it.squads.pager

import android.content.Context
import android.view.animation.Interpolator
import android.widget.Scroller

class ScrollerCustomDuration : Scroller {
    private var mScrollFactor = 1.0

    constructor(context: Context, interpolator: Interpolator) : super(context, interpolator) {}

    fun setScrollDurationFactor(scrollFactor: Double) {
        mScrollFactor = scrollFactor
    }

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        // A factor of 2.0 turns a 250 ms scroll into 500 ms; toInt truncates, so 0.5 on 251 gives
        // 125.
        super.startScroll(startX, startY, dx, dy, (duration * mScrollFactor).toInt())
    }
}
