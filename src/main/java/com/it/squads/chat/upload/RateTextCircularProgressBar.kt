/*
 * Draws a progress ring that fits the smaller padded side of the view. setProgress clamps and
 * stores the value, then invalidates. onDraw works out the stroke width, text size and ring bounds
 * again from the current size on every draw.
 */
package com.it.squads.chat.upload

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * An upload's progress: a ring filled clockwise from the top by the progress (0-100), with the
 * percentage written in its middle.
 */
class RateTextCircularProgressBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * The track is translucent white and is drawn as the full ring under the progress arc.
     */
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0x66FFFFFF }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.WHITE; strokeCap = Paint.Cap.ROUND }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER }
    private val ring = RectF()
    private var progress = 0

    fun setProgress(progress: Int) {
        // Out-of-range values are clamped: 150 draws a full ring and -5 an empty one.
        this.progress = progress.coerceIn(0, 100)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = minOf(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        // If padding leaves no room, as before layout, nothing is drawn.
        if (size <= 0) return
        val centreX = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val centreY = paddingTop + (height - paddingTop - paddingBottom) / 2f
        val strokeWidth = size / 12
        trackPaint.strokeWidth = strokeWidth
        progressPaint.strokeWidth = strokeWidth
        textPaint.textSize = size / 4
        // The stroke is centred on the oval's edge, so half a stroke is taken off the radius to
        // keep the ring inside the square. For example, size 120 gives a stroke of 10 and a radius
        // of 55.
        val radius = (size - strokeWidth) / 2
        ring.set(centreX - radius, centreY - radius, centreX + radius, centreY + radius)
        canvas.drawOval(ring, trackPaint)
        // The arc starts at -90 degrees, which is the top; progress 25 sweeps 90 degrees.
        canvas.drawArc(ring, -90f, 360f * progress / 100, false, progressPaint)
        // Shifting the baseline by half of descent plus ascent centres the text vertically on
        // centreY.
        canvas.drawText("$progress%", centreX, centreY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
    }
}
