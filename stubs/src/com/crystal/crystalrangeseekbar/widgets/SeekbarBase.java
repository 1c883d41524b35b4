// Part of the stand-in for Crystal Range Seekbar, written for this app: a bar with draggable thumbs between android:min and android:max, drawn with Canvas.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/** Thumb values are whole numbers from min to max; a second thumb never passes the first. */
public abstract class SeekbarBase extends View {
    final float minValue;
    final float maxValue;
    final float[] values;
    private final float[] startValues;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private int draggedThumb = -1;

    SeekbarBase(Context context, AttributeSet attrs, int thumbCount) {
        super(context, attrs);
        // Takes the range from android:max (default 100) and android:min (default 0), while the
        // library reads its own min_value and max_value attributes for this.
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max, android.R.attr.min});
        maxValue = array.getInt(0, 100);
        minValue = Math.min(array.getInt(1, 0), maxValue);
        array.recycle();
        values = new float[thumbCount];
        startValues = new float[thumbCount];
        for (int i = 0; i < thumbCount; i++) values[i] = startValues[i] = i == 0 ? minValue : maxValue;
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        barPaint.setStrokeWidth(4 * density);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(0xFFD0D0D0);
        TypedValue accent = new TypedValue();
        boolean hasAccent = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true) && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT;
        highlightPaint.setColor(hasAccent ? accent.data : 0xFF2196F3);
        highlightPaint.setStrokeWidth(barPaint.getStrokeWidth());
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Keeps a start value for thumb index until apply(). */
    void setStartValue(int index, float value) {
        startValues[index] = Math.max(minValue, Math.min(maxValue, value));
    }

    /** Moves the thumbs to the start values and reports them. */
    void applyStartValues() {
        System.arraycopy(startValues, 0, values, 0, values.length);
        if (values.length == 2 && values[0] > values[1]) values[0] = values[1];
        invalidate();
        onValuesChanged();
    }

    static Long toNumber(float value) {
        return (long) Math.round(value);
    }

    abstract void onValuesChanged();

    void onDragFinished() {
    }

    private float barStart() {
        return getPaddingLeft() + thumbRadius;
    }

    private float barWidth() {
        return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius);
    }

    private float positionOf(float value) {
        return barStart() + (maxValue == minValue ? 0 : (value - minValue) / (maxValue - minValue) * barWidth());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(barStart(), y, barStart() + barWidth(), y, barPaint);
        float from = values.length == 2 ? positionOf(values[0]) : barStart();
        canvas.drawLine(from, y, positionOf(values[values.length - 1]), y, highlightPaint);
        for (float value : values) canvas.drawCircle(positionOf(value), y, thumbRadius, highlightPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedThumb = 0;
                for (int i = 1; i < values.length; i++) {
                    float distance = Math.abs(x - positionOf(values[i])), best = Math.abs(x - positionOf(values[draggedThumb]));
                    if (distance < best || (distance == best && x > positionOf(values[i]))) draggedThumb = i;
                }
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggedThumb >= 0) moveThumb(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (draggedThumb >= 0) {
                    moveThumb(x);
                    draggedThumb = -1;
                    setPressed(false);
                    onDragFinished();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveThumb(float x) {
        float value = Math.round(minValue + (x - barStart()) / barWidth() * (maxValue - minValue));
        float low = draggedThumb > 0 ? values[draggedThumb - 1] : minValue;
        float high = draggedThumb < values.length - 1 ? values[draggedThumb + 1] : maxValue;
        value = Math.max(low, Math.min(high, value));
        if (value == values[draggedThumb]) return;
        values[draggedThumb] = value;
        invalidate();
        onValuesChanged();
    }
}
