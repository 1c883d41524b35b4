/*
 * The constructor reads the four values once and draws straight away; each setter stores one value
 * and rebuilds the GradientDrawable from all four, replacing the view's background. Corner radius
 * has no setter, so it stays as read from the attributes.
 */
package com.it.squads.roundview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.it.squads.R;

/**
 * Draws a round view's background: a rounded rectangle with a fill colour and a stroke,
 * read from the rv_* attributes and redrawn whenever a setter changes one of them.
 */
public class RoundViewDelegate {
    private final View view;
    private int backgroundColor;
    private int strokeWidth;
    private int strokeColor;
    private int cornerRadius;

    public RoundViewDelegate(View view, Context context, AttributeSet attrs) {
        this.view = view;
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RoundView);
        backgroundColor = array.getColor(R.styleable.RoundView_rv_backgroundColor, Color.TRANSPARENT);
        // Dimensions are converted to whole pixels; a missing width or radius gives 0, so with no
        // attributes the background is transparent with square corners.
        strokeWidth = array.getDimensionPixelSize(R.styleable.RoundView_rv_strokeWidth, 0);
        strokeColor = array.getColor(R.styleable.RoundView_rv_strokeColor, Color.TRANSPARENT);
        cornerRadius = array.getDimensionPixelSize(R.styleable.RoundView_rv_cornerRadius, 0);
        array.recycle();
        // Runs inside the constructor, so the view's background is replaced the moment the
        // delegate is created.
        updateBackground();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        updateBackground();
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        updateBackground();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        updateBackground();
    }

    private void updateBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadius(cornerRadius);
        background.setStroke(strokeWidth, strokeColor);
        // Replaces any background the view had, including one set in the layout.
        view.setBackground(background);
    }
}
