package com.it.squads.navmenu

/**
 * One row of the navigation drawer; id routes the click, navType is the row's view type.
 */
class NavDrawerItem {
    /**
     * Every field starts at zero or empty until the caller fills it.
     */
    var id: Int = 0
    var icon: Int = 0
    var title: String = ""
    var navType: Int = 0
}
