/*
 * ViewPager that, on construction, swaps its internal scroller for a ScrollerCustomDuration
 * through reflection so page animations can be scaled, and reports taps on the current page to an
 * OnItemClickListener. A touch listener forwards every event to a GestureDetector backed by
 * TapGestureListener, which calls the listener with currentItem. The listener can be set at any
 * time after construction; until then taps are ignored.
 */
package com.it.squads.pager

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.Interpolator
import androidx.viewpager.widget.ViewPager

class ViewPagerCustomDuration : ViewPager {
    private var mScroller: ScrollerCustomDuration? = null

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    private var mOnItemClickListener: OnItemClickListener? = null

    /**
     * Confirmed single taps and double taps both report the page shown at tap time, so a double
     * tap gives one callback, not two.
     */
    private inner class TapGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (mOnItemClickListener != null) {
                mOnItemClickListener!!.onItemClick(currentItem)
            }

            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (mOnItemClickListener != null) {
                mOnItemClickListener!!.onItemClick(currentItem)
            }

            return super.onDoubleTap(e)
        }
    }

    constructor(context: Context) : super(context) {
        postInitViewPager()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        postInitViewPager()
    }

    private fun postInitViewPager() {
        try {
            // Reads ViewPager's private mScroller and static sInterpolator fields; if either is
            // missing or inaccessible, the catch below leaves the stock scroller in place and sets
            // up no tap detection.
            val scroller = ViewPager::class.java.getDeclaredField("mScroller")
            scroller.isAccessible = true
            val interpolator = ViewPager::class.java.getDeclaredField("sInterpolator")
            interpolator.isAccessible = true

            mScroller = ScrollerCustomDuration(context, interpolator.get(null) as Interpolator)
            scroller.set(this, mScroller)

            val detector = GestureDetector(context,
                    TapGestureListener())
            setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                    detector.onTouchEvent(event)
                    // Returning false lets ViewPager still handle the event, so swipes keep
                    // working.
                    return false
                }
            })
        } catch (e: Exception) {
        }

    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = onItemClickListener
    }
}
