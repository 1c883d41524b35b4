// Stand-in for Crystal Range Seekbar's OnRangeSeekbarFinalValueListener, written for this app: hears the range bar's values when a thumb is let go.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarFinalValueListener {
    void finalValue(Number minValue, Number maxValue);
}
