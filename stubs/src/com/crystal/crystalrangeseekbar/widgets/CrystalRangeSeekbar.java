// Stand-in for Crystal Range Seekbar's CrystalRangeSeekbar, written for this app: a two-thumb range bar from android:min to android:max.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

public class CrystalRangeSeekbar extends SeekbarBase {
    private OnRangeSeekbarChangeListener onRangeSeekbarChangeListener;
    private OnRangeSeekbarFinalValueListener onRangeSeekbarFinalValueListener;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs, 2);
    }

    /** The value the lower thumb takes at the next apply(). */
    public CrystalRangeSeekbar setMinStartValue(float value) {
        setStartValue(0, value);
        return this;
    }

    /** The value the upper thumb takes at the next apply(). */
    public CrystalRangeSeekbar setMaxStartValue(float value) {
        setStartValue(1, value);
        return this;
    }

    public void apply() {
        applyStartValues();
    }

    /** The listener hears the current values at once and then every change. */
    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener onRangeSeekbarChangeListener) {
        this.onRangeSeekbarChangeListener = onRangeSeekbarChangeListener;
        onValuesChanged();
    }

    /** The listener hears the values each time a thumb is let go. */
    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener onRangeSeekbarFinalValueListener) {
        this.onRangeSeekbarFinalValueListener = onRangeSeekbarFinalValueListener;
    }

    @Override
    void onValuesChanged() {
        if (onRangeSeekbarChangeListener != null) onRangeSeekbarChangeListener.valueChanged(toNumber(values[0]), toNumber(values[1]));
    }

    @Override
    void onDragFinished() {
        if (onRangeSeekbarFinalValueListener != null) onRangeSeekbarFinalValueListener.finalValue(toNumber(values[0]), toNumber(values[1]));
    }
}
