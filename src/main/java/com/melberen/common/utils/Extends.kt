/*
 * Top-level helpers for formatting numbers to a set count of decimals, running a block while
 * catching any Throwable, deferring work until a View is laid out, turning an implicit service
 * Intent into an explicit one, and posting Runnables to the main thread or one shared background
 * thread. Both handlers are created lazily, so the background thread starts only on the first
 * async call.
 */
package com.melberen.common.utils

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.View

import androidx.core.view.ViewCompat

import com.melberen.common.getContextGlobal

import java.text.DecimalFormat

/**
 * With bit 0 the value is cut toward zero, so 2.9 gives "2". Otherwise bit 2 builds "#.00", so
 * 3.14159 gives "3.14" and 0.5 gives ".50". A negative bit leaves the pattern at "#.0".
 */
fun Double.accuracyNum(bit: Int): String {
    return if(bit == 0) {
        this.toLong().toString()
    } else {
        val builder = StringBuilder("#.0")
        for (i in 1 until bit) {
            builder.append("0")
        }
        DecimalFormat(builder.toString()).format(this)
    }
}

fun tryMethod(block: () -> Unit) {
    try {
        block()
    } catch (throwable: Throwable) {
        logStackTrace("default", throwable)
    }
}

/**
 * Logs the failure, then passes its stack trace string on through trackError.
 */
fun tryMethodErrorTrack(block: () -> Unit) {
    try {
        block()
    } catch (throwable: Throwable) {
        logStackTrace("default", throwable)
        trackError(throwable)
    }
}

/**
 * Errors as well as exceptions are discarded without any logging.
 */
fun tryMethodIgnore(block: () -> Unit) {
    try {
        block()
    } catch (ignore: Throwable) {
    }
}

/**
 * Runs block at once if the view is already laid out, otherwise after its next layout change.
 */
fun View.layoutAvailable(block: () -> Unit) {
    if (ViewCompat.isLaidOut(this)) {
        block()
    } else {
        addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // Removing the listener first keeps block from running again on later layout
                // changes.
                removeOnLayoutChangeListener(this)
                block()
            }
        })
    }
}

/**
 * Returns null when no service resolves; the copy keeps the extras and only gains a component.
 */
fun Intent.createExplicitFromImplicitIntent(): Intent? {
    // Resolve the service that best matches the given intent
    val resolveInfo = getContextGlobal().packageManager.resolveService(this, 0) ?: return null

    // Get component info and create ComponentName
    val serviceInfo = resolveInfo.serviceInfo
    val packageName = serviceInfo.packageName
    val className = serviceInfo.name
    val component = ComponentName(packageName, className)

    // Create a new intent. Use the old one for extras and such reuse
    val explicitIntent = Intent(this)

    // Set the component to be explicit
    explicitIntent.component = component

    return explicitIntent
}

@SuppressLint("PrivateApi")
fun trackError(error: String) {
}

@SuppressLint("PrivateApi")
fun trackError(ex: Throwable) {
    val stackTraceString = Log.getStackTraceString(ex)
    trackError(stackTraceString)
}

private val handler by lazy { Handler(Looper.getMainLooper()) }
/**
 * One thread serves every async post, so tasks run one at a time.
 */
private val handlerAsync by lazy {
    return@lazy HandlerThread("common_thread").let {
        it.start()
        Handler(it.looper)
    }
}

private var iTrackDataAPI: Any? = null

fun runInMainThread(runnable: Runnable) {
    // On the main thread the runnable finishes before this returns; elsewhere it is only queued.
    if(Looper.getMainLooper().thread == Thread.currentThread()) {
        runnable.run()
    } else {
        handler.post(runnable)
    }
}

fun runInMainThreadDelay(runnable: Runnable, delayMillis: Long) {
    handler.postDelayed(runnable, delayMillis)
}

fun runInAsyncThread(runnable: Runnable) = handlerAsync.post(runnable)

fun runInAsyncThreadDelay(runnable: Runnable, delayMillis: Long) = handlerAsync.postDelayed(runnable, delayMillis)
