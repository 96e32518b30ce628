/*
 * Marks a range of text with an optional color, typeface and click callback; the two extra
 * constructors only turn a color string or a color resource into the int the main constructor
 * stores.
 */
package com.melberen.common.spannable.span

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * 提供局部范围内的高亮效果
 * 可配置字体颜色，字体风格等等
 */
class HighlightSpan @JvmOverloads constructor(
    @ColorInt
    val color: Int? = null,
    val typeface: Typeface? = null,
    val onClick: ((widget: View) -> Unit)? = null,
) : ClickableSpan() {

    /**
     * @param color 可以传 #ab97f0等字符串作为参数，内部使用parseColor转化为颜色的Integer值
     */
    @JvmOverloads
    constructor(
        color: String,
        typeface: Typeface? = null,
        onClick: ((widget: View) -> Unit)? = null
    ) : this(Color.parseColor(color), typeface, onClick)

    /**
     * The resource is resolved once here, so later theme or configuration changes do not alter the
     * stored color.
     */
    @JvmOverloads
    constructor(
        context: Context,
        @ColorRes
        colorRes: Int,
        typeface: Typeface? = null,
        onClick: ((widget: View) -> Unit)? = null
    ) : this(
        ContextCompat.getColor(context, colorRes),
        typeface,
        onClick
    )

    /**
     * Does not call the ClickableSpan default, so no underline or link color is applied; a null
     * color or typeface leaves the paint's current value as it is.
     */
    override fun updateDrawState(ds: TextPaint) {
        color?.let { ds.color = it }
        typeface?.let { ds.typeface = it }
    }

    override fun onClick(widget: View) {
        onClick?.invoke(widget)
    }

}
