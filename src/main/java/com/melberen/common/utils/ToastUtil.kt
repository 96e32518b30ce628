/*
 * Shows app-wide toasts from any thread. Every public call resolves string resources, picks short
 * or long duration, and ends in showToast, which cancels the last toast it created and builds the
 * new one on the main thread. A null factory falls back to ToastFactory.onCreate, and the centered
 * variants share one lazily built ToastGravityFactory.
 */
package com.melberen.common.utils

import android.annotation.SuppressLint
import android.os.Build
import android.widget.Toast
import androidx.annotation.StringRes
import com.melberen.common.getContextGlobal
import com.melberen.common.toast.ToastFactory
import com.melberen.common.toast.ToastGravityFactory

object ToastUtil {

    /**
     * Last toast created, kept so that cancel and the next showToast can dismiss it; null until
     * the first toast.
     */
    private var toast: Toast? = null

    private val centerToastFactory by lazy { ToastGravityFactory() }

    @SuppressLint("ShowToast")
    private fun showToast(msg: CharSequence?, duration: Int, toastFactory: ToastFactory? = null) {
        // Null messages are dropped before the current toast is cancelled, so it stays visible.
        if (msg == null) return
        cancel()
        runInMainThread {
            if (toastFactory == null) {
                // ToastFactory.onCreate may return null, which clears the field and shows nothing.
                toast = ToastFactory.onCreate(getContextGlobal(), msg, duration)?.apply { show() }
            } else {
                // Stored even when not shown, so a later cancel still reaches it.
                toast = toastFactory.onCreate(getContextGlobal(), msg, duration)
                // Custom toasts are not shown from the background on API 30+
                if (!appBackground || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) toast?.show()
            }
        }

    }

    fun cancel() {
        toast?.cancel()
    }

    @JvmOverloads
    fun toastCenter(@StringRes msg: Int, longDuration: Boolean = false) {
        if (longDuration) {
            longToast(msg, centerToastFactory)
        } else {
            toast(msg, centerToastFactory)
        }

    }

    @JvmOverloads
    fun toastCenter(msg: CharSequence?, longDuration: Boolean = false) {
        if (longDuration) {
            longToast(msg, centerToastFactory)
        } else {
            toast(msg, centerToastFactory)
        }
    }

    @JvmOverloads
    fun toast(@StringRes msg: Int, factory: ToastFactory? = null) {
        // The resource id is resolved on the calling thread, before the main-thread hop.
        toast(getContextGlobal().getString(msg), factory)
    }

    @JvmOverloads
    fun toast(msg: CharSequence?, factory: ToastFactory? = null) {
        showToast(msg, Toast.LENGTH_SHORT, factory)
    }

    @JvmOverloads
    fun longToast(@StringRes msg: Int, factory: ToastFactory? = null) {
        longToast(getContextGlobal().getString(msg), factory)
    }

    @JvmOverloads
    fun longToast(msg: CharSequence?, factory: ToastFactory? = null) {
        showToast(msg, Toast.LENGTH_LONG, factory)
    }

}
