/*
 * Creates a RoundViewDelegate from the layout attributes and keeps it, so callers can restyle the
 * background later through getDelegate; each delegate setter rebuilds the background.
 */
package com.it.squads.roundview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** A TextView drawn on a rounded background (see {@link RoundViewDelegate}). */
public class RoundTextView extends AppCompatTextView {
    private final RoundViewDelegate delegate;

    public RoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        delegate = new RoundViewDelegate(this, context, attrs);
    }

    public RoundViewDelegate getDelegate() {
        return delegate;
    }
}
