package com.it.squads.roundview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A LinearLayout drawn on a rounded background (see {@link RoundViewDelegate}). */
public class RoundLinearLayout extends LinearLayout {

    public RoundLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No reference is kept, so the colours read from XML cannot be changed later through this
        // view.
        new RoundViewDelegate(this, context, attrs);
    }
}
