/*
 * Draws rippleAmount circles behind the children, driven by one endlessly repeating animator whose
 * value from 0 to 1 is the shared phase. Each update invalidates the view, and onDraw spreads the
 * rings evenly around that phase. Nothing is drawn until startRippleAnimation runs, and stopping
 * or detaching cancels the animator.
 */
package com.it.squads.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.it.squads.R;

/**
 * A RelativeLayout that draws rings spreading out from its centre behind its children: rb_rippleAmount
 * rings of rb_color grow from rb_radius to rb_scale times that size and fade out over rb_duration.
 */
public class RippleBackground extends RelativeLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float scale;
    private final int rippleAmount;
    private final ValueAnimator animator;

    public RippleBackground(Context context, AttributeSet attrs) {
        this(context, attrs, 64, 6f);
    }

    protected RippleBackground(Context context, AttributeSet attrs, float defaultRadiusDp, float defaultScale) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RippleBackground);
        paint.setColor(array.getColor(R.styleable.RippleBackground_rb_color, 0x660099CC));
        // The default radius is given in dp and turned into pixels: 64 dp at density 2 gives 128
        // px.
        radius = array.getDimension(R.styleable.RippleBackground_rb_radius, defaultRadiusDp * getResources().getDisplayMetrics().density);
        scale = array.getFloat(R.styleable.RippleBackground_rb_scale, defaultScale);
        rippleAmount = array.getInt(R.styleable.RippleBackground_rb_rippleAmount, 4);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(array.getInt(R.styleable.RippleBackground_rb_duration, 3000));
        array.recycle();
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> invalidate());
        setWillNotDraw(false);
    }

    public void startRippleAnimation() {
        if (!animator.isRunning()) animator.start();
    }

    public void stopRippleAnimation() {
        animator.cancel();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Checking isRunning lets stopRippleAnimation clear the rings with a single invalidate.
        if (!animator.isRunning()) return;
        int alpha = paint.getAlpha();
        for (int ripple = 0; ripple < rippleAmount; ripple++) {
            // With 4 rings and an animated value of 0.9, ring 1 has phase (0.9 + 0.25) % 1 = 0.15.
            // At scale 6 it is drawn at 1.75 times the radius with 85% of the base alpha.
            float phase = ((Float) animator.getAnimatedValue() + (float) ripple / rippleAmount) % 1f;
            paint.setAlpha((int) (alpha * (1f - phase)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * (1f + (scale - 1f) * phase), paint);
        }
        // The alpha is restored so the next frame fades from the configured colour rather than
        // from the last ring's.
        paint.setAlpha(alpha);
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }
}
