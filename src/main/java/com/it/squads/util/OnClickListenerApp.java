/*
 * Carries a row's position, fixed when the listener is built, to whichever of two callback kinds
 * it was given; each constructor sets only one of them.
 */
package com.it.squads.util;

import android.view.View;

/**
 * Forwards a click with the row's position (and, for OnClickCallbackType, a type naming the
 * action) to a callback.
 */
public class OnClickListenerApp implements View.OnClickListener {

    private final int position;
    private OnClickCallback onClickCallback;
    private OnClickCallbackType onClickCallbackType;
    private String type;

    public OnClickListenerApp(int position, OnClickCallback onClickCallback) {
        this.position = position;
        this.onClickCallback = onClickCallback;
    }

    public OnClickListenerApp(int position, OnClickCallbackType onClickCallbackType, String type) {
        this.position = position;
        this.onClickCallbackType = onClickCallbackType;
        this.type = type;
    }

    @Override
    public void onClick(View view) {
        // The position and type are the ones stored at construction, so a listener must be created
        // again if its row's position changes. With no callback set, the click is dropped.
        if (onClickCallback != null) {
            onClickCallback.onClicked(view, position);
        } else if (onClickCallbackType != null) {
            onClickCallbackType.onClicked(view, type, position);
        }
    }

    public interface OnClickCallback {
        void onClicked(View view, int position);
    }

    public interface OnClickCallbackType {
        void onClicked(View view, String type, int position);
    }
}
