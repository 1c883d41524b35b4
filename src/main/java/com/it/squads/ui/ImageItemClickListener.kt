/*
 * Item click listener for the custom pager that ignores every click.
 */
package com.it.squads.ui

import com.it.squads.pager.ViewPagerCustomDuration

class ImageItemClickListener internal constructor() : ViewPagerCustomDuration.OnItemClickListener {
    override fun onItemClick(position: Int) {
    }
}
