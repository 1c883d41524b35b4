// Stand-in for Crystal Range Seekbar's OnRangeSeekbarChangeListener, written for this app: hears the range bar's values while they change.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
