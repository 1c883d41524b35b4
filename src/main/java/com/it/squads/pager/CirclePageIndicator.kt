/*
 * Registers itself as a page-change listener on the attached ViewPager, keeps the selected page in
 * currentPage and redraws when it changes. The dot count is read from the pager's adapter on every
 * measure and draw. Page events are also forwarded to the one listener set through
 * setOnPageChangeListener.
 */
package com.it.squads.pager

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.it.squads.R

/**
 * Draws one dot a page of its ViewPager in a centred row, the current page's dot filled with
 * cpi_fillColor, the others with cpi_pageColor and a cpi_strokeColor ring.
 */
class CirclePageIndicator(context: Context, attrs: AttributeSet?) : View(context, attrs), PageIndicator {
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pagePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val radius: Float
    private var viewPager: ViewPager? = null
    private var listener: ViewPager.OnPageChangeListener? = null
    private var currentPage = 0

    init {
        val density = resources.displayMetrics.density
        val array = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator)
        // Default radius is 3dp, so 6 pixels at density 2.
        radius = array.getDimension(R.styleable.CirclePageIndicator_cpi_radius, 3 * density)
        fillPaint.color = array.getColor(R.styleable.CirclePageIndicator_cpi_fillColor, Color.WHITE)
        pagePaint.color = array.getColor(R.styleable.CirclePageIndicator_cpi_pageColor, Color.TRANSPARENT)
        strokePaint.color = array.getColor(R.styleable.CirclePageIndicator_cpi_strokeColor, Color.LTGRAY)
        // Default stroke is 1dp; a width of 0 removes the ring in onDraw.
        strokePaint.strokeWidth = array.getDimension(R.styleable.CirclePageIndicator_cpi_strokeWidth, density)
        strokePaint.style = Paint.Style.STROKE
        array.recycle()
    }

    /**
     * Zero without a pager or adapter, so onDraw then draws nothing.
     */
    private val pageCount: Int
        get() = viewPager?.adapter?.count ?: 0

    override fun setViewPager(viewPager: ViewPager) {
        // Detaches from any earlier pager so its page events stop moving this indicator.
        this.viewPager?.removeOnPageChangeListener(this)
        this.viewPager = viewPager
        viewPager.addOnPageChangeListener(this)
        currentPage = viewPager.currentItem
        notifyDataSetChanged()
    }

    override fun setViewPager(viewPager: ViewPager, initialPosition: Int) {
        setViewPager(viewPager)
        setCurrentItem(initialPosition)
    }

    /**
     * currentPage is set directly, so the dot moves even before the pager reports a selection, or
     * with no pager attached.
     */
    override fun setCurrentItem(item: Int) {
        viewPager?.currentItem = item
        currentPage = item
        invalidate()
    }

    override fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        this.listener = listener
    }

    override fun notifyDataSetChanged() {
        requestLayout()
        invalidate()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        listener?.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageSelected(position: Int) {
        currentPage = position
        invalidate()
        listener?.onPageSelected(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        listener?.onPageScrollStateChanged(state)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val diameter = 2 * radius + strokePaint.strokeWidth
        // Each dot takes 2*radius plus the stroke, with 2*radius between dots; radius 6, stroke 2
        // and 3 pages give 3*14 + 2*12 = 66 pixels plus padding, and the +1 below covers
        // truncation of the float.
        val width = paddingLeft + paddingRight + pageCount * diameter + (pageCount - 1).coerceAtLeast(0) * radius * 2
        val height = paddingTop + paddingBottom + diameter
        setMeasuredDimension(resolveSize(width.toInt() + 1, widthMeasureSpec), resolveSize(height.toInt() + 1, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = pageCount
        if (count == 0) return
        // Centres are 4*radius apart, 2*radius of which is the gap between dot edges.
        val spacing = 4 * radius
        val centreY = paddingTop + (height - paddingTop - paddingBottom) / 2f
        // Centres the span from first to last centre in the padded width: width 100, no padding, 3
        // pages and spacing 24 give (100 - 48) / 2 = 26, so centres at 26, 50 and 74.
        var centreX = paddingLeft + (width - paddingLeft - paddingRight - (count - 1) * spacing) / 2f
        for (page in 0 until count) {
            canvas.drawCircle(centreX, centreY, radius, if (page == currentPage) fillPaint else pagePaint)
            if (page != currentPage && strokePaint.strokeWidth > 0) canvas.drawCircle(centreX, centreY, radius, strokePaint)
            centreX += spacing
        }
    }
}
