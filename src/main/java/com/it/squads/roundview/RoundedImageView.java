/*
 * Builds the clipping path in onSizeChanged from the view's current size, and clips the canvas to
 * it around the image's normal drawing in onDraw, so the path is rebuilt only when the size
 * changes. riv_oval takes precedence over riv_cornerRadius.
 */
package com.it.squads.roundview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.it.squads.R;

/** An ImageView whose image is clipped to rounded corners (riv_cornerRadius) or to an oval (riv_oval). */
public class RoundedImageView extends AppCompatImageView {
    private final Path clipPath = new Path();
    private final float cornerRadius;
    private final boolean oval;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
        // A radius of 0 with oval false clips to the plain rectangle.
        cornerRadius = array.getDimension(R.styleable.RoundedImageView_riv_cornerRadius, 0);
        oval = array.getBoolean(R.styleable.RoundedImageView_riv_oval, false);
        array.recycle();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        RectF bounds = new RectF(0, 0, width, height);
        // Discards the previous size's shape before the new one is added.
        clipPath.reset();
        if (oval) {
            clipPath.addOval(bounds, Path.Direction.CW);
        } else {
            clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The save and restore pair keeps the clip from affecting anything drawn after the image.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
