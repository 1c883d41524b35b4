/*
 * Shows the image through the product of two matrices: fitMatrix, which centres the whole image in
 * the view, and zoomMatrix, which carries the user's pinch, double tap and drag. fitImage
 * recomputes the fit and clears the zoom whenever the image or the view size changes. Each gesture
 * edits zoomMatrix and calls applyMatrix, which corrects the translation before the combined
 * matrix is set. zoom tracks the scale held in zoomMatrix and is kept between 1 and MAX_ZOOM.
 */
package com.it.squads.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that fits its image to the view, zooms it with a pinch (up to MAX_ZOOM) or a double tap,
 * and pans the zoomed image with a drag, never past the image's edges.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;
    private final Matrix fitMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix imageMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private float zoom = 1f;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // Claiming the down event keeps the detector receiving the rest of the gesture,
                // which double taps and scrolls need.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // A double tap returns to 1x when zoomed and otherwise zooms to DOUBLE_TAP_ZOOM.
                // Dividing by zoom turns the target into the factor zoomBy expects.
                zoomBy((zoom > 1f ? 1f : DOUBLE_TAP_ZOOM) / zoom, event.getX(), event.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent first, MotionEvent event, float distanceX, float distanceY) {
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageResource(int resourceId) {
        super.setImageResource(resourceId);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed, parents are asked not to intercept, so a drag pans the image instead of
        // scrolling the container.
        getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
        return true;
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        // zoomMatrix can be null only when this runs from the superclass constructor, before this
        // class's fields are assigned. Without a drawable or a measured size there is nothing to
        // fit.
        if (zoomMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0) return;
        fitMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        zoomMatrix.reset();
        zoom = 1f;
        applyMatrix();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The target scale is clamped and turned back into a factor: at zoom 3 a factor of 2 aims
        // at 6, is cut to 4, and becomes 4/3.
        factor = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor)) / zoom;
        zoom *= factor;
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    /** Keeps the image inside the view when smaller than it, and the view covered by it when larger. */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        imageMatrix.set(fitMatrix);
        imageMatrix.postConcat(zoomMatrix);
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.mapRect(bounds);
        // The bounds are measured with the uncorrected matrix, and the shift is added to
        // zoomMatrix so that it carries into later gestures. The combined matrix is then rebuilt
        // with the shift included.
        zoomMatrix.postTranslate(correction(bounds.left, bounds.right, getWidth()), correction(bounds.top, bounds.bottom, getHeight()));
        imageMatrix.set(fitMatrix);
        imageMatrix.postConcat(zoomMatrix);
        setImageMatrix(imageMatrix);
    }

    private static float correction(float start, float end, int size) {
        // A span that fits is centred: 100..600 in a size of 1000 gives 150, moving it to
        // 250..750. A larger span is shifted only to close a gap at either edge.
        if (end - start <= size) return (size - end - start) / 2f;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0f;
    }
}
