// Stand-in for AndroidSwipeLayout's SwipeLayout, written for this app: the last child (surface) slides sideways to reveal the first (bottom view), with open/close callbacks.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The bottom view is revealed at the right edge, or at the left one when its layout_gravity says
 * left/start; the surface moves by the bottom view's width. The bottom view is hidden while the
 * surface is closed.
 */
public class SwipeLayout extends FrameLayout {
    /**
     * The library's SwipeListener also declares onUpdate and onHandRelease; this stub's interface
     * has only these four callbacks, so code overriding the other two will not compile against it.
     */
    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final List<SwipeListener> swipeListeners = new ArrayList<>();
    private final ViewDragHelper dragHelper;
    /** How far the surface is moved from its closed place, in pixels (negative towards the left). */
    private int offset;
    /** The surface's left edge when closed. */
    private int restLeft;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return child == getSurfaceView() && getBottomView() != null;
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return Math.abs(getOpenOffset());
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                int open = getOpenOffset();
                return restLeft + Math.max(Math.min(0, open), Math.min(Math.max(0, open), left - restLeft));
            }

            // The surface keeps its top, so the stub offers no vertical swiping, unlike the
            // library, whose drag edges also include top and bottom.
            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                return child.getTop();
            }

            @Override
            public void onViewCaptured(View capturedChild, int activePointerId) {
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                onOffsetChanged(left - restLeft);
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                int open = getOpenOffset();
                boolean opening = xvel != 0 ? Math.signum(xvel) == Math.signum(open) : Math.abs(offset) > Math.abs(open) / 2;
                dragHelper.settleCapturedViewAt(restLeft + (opening ? open : 0), releasedChild.getTop());
                ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
            }
        });
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void removeAllSwipeListener() {
        swipeListeners.clear();
    }

    /** Slides the surface back over the bottom view, animated when smooth is true. */
    public void close(boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null || offset == 0) return;
        if (smooth) {
            dragHelper.smoothSlideViewTo(surface, restLeft, surface.getTop());
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            dragHelper.abort();
            surface.offsetLeftAndRight(-offset);
            onOffsetChanged(0);
        }
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    private boolean revealsLeft() {
        int gravity = ((LayoutParams) getBottomView().getLayoutParams()).gravity;
        return gravity != -1 && (Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
    }

    /** The surface's offset when open. */
    private int getOpenOffset() {
        View bottom = getBottomView();
        if (bottom == null) return 0;
        return revealsLeft() ? bottom.getWidth() : -bottom.getWidth();
    }

    private void onOffsetChanged(int newOffset) {
        int previous = offset, open = getOpenOffset();
        offset = newOffset;
        getBottomView().setVisibility(newOffset == 0 ? INVISIBLE : VISIBLE);
        if (previous == newOffset) return;
        for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
            if (previous == 0) listener.onStartOpen(this);
            else if (previous == open) listener.onStartClose(this);
            if (newOffset == 0) listener.onClose(this);
            else if (newOffset == open) listener.onOpen(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = getBottomView(), surface = getSurfaceView();
        if (bottomView == null) return;
        int bottomLeft = revealsLeft() ? getPaddingLeft() : right - left - getPaddingRight() - bottomView.getWidth();
        bottomView.layout(bottomLeft, bottomView.getTop(), bottomLeft + bottomView.getWidth(), bottomView.getBottom());
        restLeft = surface.getLeft();
        surface.offsetLeftAndRight(offset);
        bottomView.setVisibility(offset == 0 ? INVISIBLE : VISIBLE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) ViewCompat.postInvalidateOnAnimation(this);
    }
}
