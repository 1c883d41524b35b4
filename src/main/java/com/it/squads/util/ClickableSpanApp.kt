package com.it.squads.util

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

open class ClickableSpanApp : ClickableSpan {
    private var color = Color.BLUE
    private var isUnderLine = false

    constructor(color: Int, isUnderLine: Boolean) {
        this.color = color
        this.isUnderLine = isUnderLine
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.color = color
        ds.isUnderlineText = isUnderLine
        ds.bgColor = Color.TRANSPARENT
    }

    override fun onClick(view: View) {}
}
