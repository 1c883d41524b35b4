/*
 * Declares an indicator that follows a ViewPager's page changes and can be bound to a pager, moved
 * or refreshed.
 */
package com.it.squads.pager

import androidx.viewpager.widget.ViewPager

interface PageIndicator : ViewPager.OnPageChangeListener {

    fun setViewPager(viewPager: ViewPager)

    fun setViewPager(viewPager: ViewPager, initialPosition: Int)

    fun setCurrentItem(item: Int)

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener)

    fun notifyDataSetChanged()

}
