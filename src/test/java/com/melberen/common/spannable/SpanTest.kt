/*
 * Checks two text spans. The first recolors text, optionally sets a typeface and forwards clicks
 * to a listener. The second reserves a fixed width and fills it with a colored rectangle.
 */
package com.melberen.common.spannable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.view.View
import com.melberen.common.getContextGlobal
import com.melberen.common.spannable.span.HighlightSpan
import com.melberen.common.spannable.span.MarginSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpanTest {

    @Test
    fun highlightSpanPaintsAndClicks() {
        val view = View(getContextGlobal())
        var clicked: View? = null
        // Starting from gray makes each color change visible.
        val paint = TextPaint().apply { color = Color.GRAY }
        HighlightSpan(Color.RED, Typeface.DEFAULT_BOLD) { clicked = it }.apply {
            updateDrawState(paint)
            onClick(view)
        }
        assertEquals(Color.RED, paint.color)
        assertSame(Typeface.DEFAULT_BOLD, paint.typeface)
        assertSame(view, clicked)

        // The color can also come from a hex string or a color resource.
        HighlightSpan("#00ff00").updateDrawState(paint)
        assertEquals(Color.GREEN, paint.color)
        HighlightSpan(getContextGlobal(), android.R.color.black).updateDrawState(paint)
        assertEquals(Color.BLACK, paint.color)
        // A span with no arguments leaves the paint color unchanged and accepts a click without
        // failing.
        HighlightSpan().apply { updateDrawState(paint); onClick(view) }
        assertEquals(Color.BLACK, paint.color)
    }

    @Test
    fun marginSpanHasAFixedWidthAndFillsIt() {
        val span = MarginSpan(24, Color.BLUE)
        // getSize ignores the text range and returns the configured width.
        assertEquals(24, span.getSize(Paint(), "text", 0, 4, null))
        var drawn: Pair<RectF, Int>? = null
        // drawRect is overridden to record the rectangle and paint color instead of drawing.
        val canvas = object : Canvas() {
            override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
                drawn = RectF(left, top, right, bottom) to paint.color
            }
        }
        span.draw(canvas, "text", 0, 4, 5f, 2, 10, 20, Paint())
        // The rectangle runs from x to x plus width and from top to bottom: 5 + 24 = 29, top 2,
        // bottom 20. The baseline y of 10 is not used.
        assertEquals(RectF(5f, 2f, 29f, 20f) to Color.BLUE, drawn)
    }
}
