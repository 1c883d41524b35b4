// Stand-in for ChipsLayoutManager's IChildGravityResolver, written for this app: says how a chip sits in its row.
package com.beloo.widget.chipslayoutmanager.gravity;

public interface IChildGravityResolver {
    /** An android.view.Gravity value for the item at this adapter position. */
    int getItemGravity(int position);
}
