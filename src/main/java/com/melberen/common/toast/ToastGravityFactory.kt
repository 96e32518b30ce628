/*
 * Builds a Toast whose view is swapped for an inflated custom layout and placed with a fixed
 * gravity and offsets. Instances can stand wherever a ToastFactory is expected.
 */
package com.melberen.common.toast

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.LayoutRes
import com.melberen.common.R

class ToastGravityFactory @JvmOverloads constructor(
    private val gravity: Int = Gravity.CENTER,
    @LayoutRes val layout: Int = R.layout.layout_toast_gravity,
    private val xOffset: Int = 0,
    private val yOffset: Int = 0
) : ToastFactory {
    override fun onCreate(context: Context, message: CharSequence, duration: Int): Toast {
        val toast = Toast.makeText(context, message, duration)
        val view = View.inflate(context, layout, null)
        // The layout must contain a TextView with id android.R.id.message; otherwise findViewById
        // gives null and setting text throws.
        view.findViewById<TextView>(android.R.id.message).text = message
        toast.view = view
        toast.setGravity(gravity, xOffset, yOffset)
        return toast
    }
}
