// Stand-in for Crystal Range Seekbar's OnSeekbarChangeListener, written for this app: hears the one-thumb bar's value.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnSeekbarChangeListener {
    void valueChanged(Number value);
}
