/*
 * Gives one hook for building Toasts; the companion object is the default implementation and
 * passes its arguments straight to Toast.makeText.
 */
package com.melberen.common.toast

import android.content.Context
import android.widget.Toast

interface ToastFactory {
    /**
     * 根据传递的参数创建Toast
     */
    fun onCreate(context: Context, message: CharSequence, duration: Int): Toast
    companion object : ToastFactory {
        override fun onCreate(context: Context, message: CharSequence, duration: Int): Toast {
            return Toast.makeText(context, message, duration)
        }
    }
}
