// Stand-in for Crystal Range Seekbar's CrystalSeekbar, written for this app: a one-thumb bar from android:min to android:max.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;

public class CrystalSeekbar extends SeekbarBase {
    private OnSeekbarChangeListener onSeekbarChangeListener;

    public CrystalSeekbar(Context context) {
        this(context, null);
    }

    public CrystalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs, 1);
    }

    /** The value the thumb takes at the next apply(). */
    public CrystalSeekbar setMinStartValue(float value) {
        setStartValue(0, value);
        return this;
    }

    public void apply() {
        applyStartValues();
    }

    /** The listener hears the current value at once and then every change. */
    public void setOnSeekbarChangeListener(OnSeekbarChangeListener onSeekbarChangeListener) {
        this.onSeekbarChangeListener = onSeekbarChangeListener;
        onValuesChanged();
    }

    @Override
    void onValuesChanged() {
        if (onSeekbarChangeListener != null) onSeekbarChangeListener.valueChanged(toNumber(values[0]));
    }
}
