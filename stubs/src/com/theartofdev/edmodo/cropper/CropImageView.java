// Stand-in for Android Image Cropper's CropImageView, written for this app: shows a bitmap with a crop window that is moved by dragging inside it and resized by its corners.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {
    /**
     * Has no ON_TOUCH, which the library offers and uses as its default. Here guidelines stay off
     * unless set to ON.
     */
    public enum Guidelines { OFF, ON }

    public enum CropShape { RECTANGLE, OVAL }

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shadePath = new Path();
    private final RectF imageRect = new RectF();
    private final RectF windowRect = new RectF();
    /** The crop window, in bitmap pixels. */
    private final RectF crop = new RectF();
    private Bitmap bitmap;
    private Guidelines guidelines = Guidelines.OFF;
    private CropShape cropShape = CropShape.RECTANGLE;
    private boolean fixedAspectRatio;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private float minWidth = 1, minHeight = 1, maxWidth = Float.MAX_VALUE, maxHeight = Float.MAX_VALUE;
    private float scale = 1;
    private int cornerX, cornerY;
    private float lastX, lastY;

    public CropImageView(Context context) {
        super(context);
        shadePaint.setColor(0xAA000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetCropWindow();
    }

    public void setGuidelines(Guidelines guidelines) {
        if (guidelines != null) this.guidelines = guidelines;
        invalidate();
    }

    public void setCropShape(CropShape cropShape) {
        if (cropShape != null) this.cropShape = cropShape;
        invalidate();
    }

    public CropShape getCropShape() {
        return cropShape;
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        resetCropWindow();
    }

    /**
     * Values below 1 are raised to 1, and this call does not fix the ratio. The library's
     * CropImageView throws on values of 0 or less and turns the fixed ratio on.
     */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = Math.max(1, aspectRatioX);
        this.aspectRatioY = Math.max(1, aspectRatioY);
        resetCropWindow();
    }

    /** Bounds of the crop window in bitmap pixels, each {width, height} or null for none. */
    public void setCropResultSizeLimits(int[] minSize, int[] maxSize) {
        if (minSize != null) {
            minWidth = Math.max(1, minSize[0]);
            minHeight = Math.max(1, minSize[1]);
        }
        if (maxSize != null) {
            maxWidth = Math.max(minWidth, maxSize[0]);
            maxHeight = Math.max(minHeight, maxSize[1]);
        }
        resetCropWindow();
    }

    /** The pixels under the crop window; for an oval, the corners outside it are transparent. */
    public Bitmap getCroppedImage() {
        int left = Math.round(crop.left), top = Math.round(crop.top);
        int width = Math.max(1, Math.min(Math.round(crop.width()), bitmap.getWidth() - left));
        int height = Math.max(1, Math.min(Math.round(crop.height()), bitmap.getHeight() - top));
        Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, width, height);
        // The library returns the full rectangle even for an oval shape, and null when no image is
        // set. This stub has no such null check on the bitmap.
        if (cropShape != CropShape.OVAL) return cropped;
        Bitmap oval = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(oval).drawOval(new RectF(0, 0, width, height), paint);
        return oval;
    }

    /** Centres the largest window the ratio and size limits allow. */
    private void resetCropWindow() {
        if (bitmap == null) return;
        float width = Math.min(bitmap.getWidth(), maxWidth), height = Math.min(bitmap.getHeight(), maxHeight);
        if (fixedAspectRatio) {
            width = Math.min(width, height * aspectRatioX / aspectRatioY);
            height = width * aspectRatioY / aspectRatioX;
        }
        // The first window here is as large as the limits allow. The library insets its first
        // window by a padding ratio of 0.1 on each side.
        float left = (bitmap.getWidth() - width) / 2, top = (bitmap.getHeight() - height) / 2;
        crop.set(left, top, left + width, top + height);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        scale = Math.min(availableWidth / bitmap.getWidth(), availableHeight / bitmap.getHeight());
        float left = getPaddingLeft() + (availableWidth - bitmap.getWidth() * scale) / 2;
        float top = getPaddingTop() + (availableHeight - bitmap.getHeight() * scale) / 2;
        imageRect.set(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
        windowRect.set(left + crop.left * scale, top + crop.top * scale, left + crop.right * scale, top + crop.bottom * scale);
        canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
        shadePath.reset();
        shadePath.setFillType(Path.FillType.EVEN_ODD);
        shadePath.addRect(imageRect, Path.Direction.CW);
        if (cropShape == CropShape.OVAL) {
            shadePath.addOval(windowRect, Path.Direction.CW);
            canvas.drawPath(shadePath, shadePaint);
            canvas.drawOval(windowRect, borderPaint);
        } else {
            shadePath.addRect(windowRect, Path.Direction.CW);
            canvas.drawPath(shadePath, shadePaint);
            canvas.drawRect(windowRect, borderPaint);
        }
        if (guidelines == Guidelines.ON) {
            for (int i = 1; i < 3; i++) {
                float x = windowRect.left + windowRect.width() * i / 3, y = windowRect.top + windowRect.height() * i / 3;
                canvas.drawLine(x, windowRect.top, x, windowRect.bottom, borderPaint);
                canvas.drawLine(windowRect.left, y, windowRect.right, y, borderPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || scale <= 0) return false;
        float x = (event.getX() - imageRect.left) / scale, y = (event.getY() - imageRect.top) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float reach = 24 * getResources().getDisplayMetrics().density / scale;
                // Only a corner starts a resize, so a touch near a single edge is a move or is
                // ignored. The library also lets each edge be dragged on its own.
                cornerX = Math.abs(x - crop.left) < reach ? -1 : Math.abs(x - crop.right) < reach ? 1 : 0;
                cornerY = Math.abs(y - crop.top) < reach ? -1 : Math.abs(y - crop.bottom) < reach ? 1 : 0;
                if (cornerX == 0 || cornerY == 0) {
                    cornerX = cornerY = 0;
                    if (!crop.contains(x, y)) return false;
                }
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (cornerX == 0) moveWindow(x - lastX, y - lastY);
                else resizeWindow(x, y);
                invalidate();
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    private void moveWindow(float dx, float dy) {
        dx = Math.max(-crop.left, Math.min(dx, bitmap.getWidth() - crop.right));
        dy = Math.max(-crop.top, Math.min(dy, bitmap.getHeight() - crop.bottom));
        crop.offset(dx, dy);
    }

    /** Drags the held corner; the opposite corner stays where it is. */
    private void resizeWindow(float x, float y) {
        float anchorX = cornerX < 0 ? crop.right : crop.left, anchorY = cornerY < 0 ? crop.bottom : crop.top;
        float roomX = cornerX < 0 ? anchorX : bitmap.getWidth() - anchorX;
        float roomY = cornerY < 0 ? anchorY : bitmap.getHeight() - anchorY;
        float width = Math.min(Math.max(Math.abs(x - anchorX), minWidth), Math.min(maxWidth, roomX));
        float height = Math.min(Math.max(Math.abs(y - anchorY), minHeight), Math.min(maxHeight, roomY));
        if (fixedAspectRatio) {
            width = Math.min(width, Math.min(maxHeight, roomY) * aspectRatioX / aspectRatioY);
            height = width * aspectRatioY / aspectRatioX;
        }
        float left = cornerX < 0 ? anchorX - width : anchorX, top = cornerY < 0 ? anchorY - height : anchorY;
        crop.set(left, top, left + width, top + height);
    }
}
