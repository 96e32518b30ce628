/*
 * Replaces the text it covers with a fixed-width block filled with one color, transparent by
 * default, which leaves an empty gap such as an indent.
 */
package com.melberen.common.spannable.span

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.style.ReplacementSpan
import androidx.annotation.IntRange

/**
 *  been used for indention
 */
class MarginSpan @JvmOverloads constructor(private val width: Int, color: Int = Color.TRANSPARENT) : ReplacementSpan() {

    private val paint: Paint = Paint()

    init {
        paint.color = color
        paint.style = Paint.Style.FILL
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence,
        @IntRange(from = 0) start: Int,
        @IntRange(from = 0) end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        // Returns width whatever the covered range is and leaves fm alone, so the line height does
        // not change.
        return width
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        @IntRange(from = 0) start: Int,
        @IntRange(from = 0) end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        // Fills from the line's top to its bottom with the span's own paint; the covered
        // characters are never drawn.
        canvas.drawRect(x, top.toFloat(), x + width, bottom.toFloat(), this.paint)
    }
}
