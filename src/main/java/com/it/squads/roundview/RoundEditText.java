package com.it.squads.roundview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/** An EditText drawn on a rounded background (see {@link RoundViewDelegate}). */
public class RoundEditText extends AppCompatEditText {

    public RoundEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No reference is kept, so the colours read from XML cannot be changed later through this
        // view.
        new RoundViewDelegate(this, context, attrs);
    }
}
