// Stand-in for ChipsLayoutManager, written for this app: lays chips out in rows that wrap like text, handing the work to flexbox's FlexboxLayoutManager.
package com.beloo.widget.chipslayoutmanager;

import android.content.Context;
import android.view.Gravity;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

public class ChipsLayoutManager extends FlexboxLayoutManager {
    private boolean scrollingEnabled = true;

    private ChipsLayoutManager(Context context) {
        super(context, FlexDirection.ROW, FlexWrap.WRAP);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    @Override
    public boolean canScrollVertically() {
        return scrollingEnabled && super.canScrollVertically();
    }

    public static final class Builder {
        private final ChipsLayoutManager manager;

        private Builder(Context context) {
            manager = new ChipsLayoutManager(context);
        }

        /** Where a chip sits in a row taller than itself. */
        public Builder setChildGravity(int gravity) {
            int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
            manager.setAlignItems(vertical == Gravity.BOTTOM ? AlignItems.FLEX_END : vertical == Gravity.CENTER_VERTICAL ? AlignItems.CENTER : AlignItems.FLEX_START);
            return this;
        }

        public Builder setScrollingEnabled(boolean scrollingEnabled) {
            manager.scrollingEnabled = scrollingEnabled;
            return this;
        }

        /** Flexbox justifies whole rows, so the first item's gravity sets it for every row. */
        public Builder setGravityResolver(IChildGravityResolver gravityResolver) {
            // Only position 0 is asked, once when the builder runs, whereas the library asks the
            // resolver for each item it lays out.
            int horizontal = Gravity.getAbsoluteGravity(gravityResolver.getItemGravity(0), 0) & Gravity.HORIZONTAL_GRAVITY_MASK;
            manager.setJustifyContent(horizontal == Gravity.CENTER_HORIZONTAL ? JustifyContent.CENTER : horizontal == Gravity.RIGHT ? JustifyContent.FLEX_END : JustifyContent.FLEX_START);
            return this;
        }

        public ChipsLayoutManager build() {
            return manager;
        }
    }
}
