package com.it.squads.view;

import android.content.Context;
import android.util.AttributeSet;

/** A {@link RippleBackground} with smaller rings by default, for small icons. */
public class RippleBackgroundSmall extends RippleBackground {

    public RippleBackgroundSmall(Context context, AttributeSet attrs) {
        // The defaults here are a 16dp radius grown to 3 times that. rb_ attributes still override
        // them.
        super(context, attrs, 16, 3f);
    }
}
