/*
 * Logs messages through xlog only while the global debug flag is on. Each message is first
 * prefixed with the caller's file, line and method, which are found by walking the current
 * thread's stack trace. The prefixed text is then split into chunks of at most 1500 characters,
 * and every chunk is printed at the chosen level. The other functions are thin wrappers for
 * flushing the appender, printing a stack trace and formatted logging.
 */
package com.melberen.common.utils

import androidx.annotation.Keep
import com.melberen.common.debugGlobal
import com.tencent.mars.xlog.Log
import java.util.Locale

private const val SUFFIX_JAVA = ".java"
private const val SUFFIX_KOTLIN = ".kt"
const val LOG_METHOD_NAME = "log"
/**
 * Chunk size for log. For example, 3200 characters give loopMax 2, so the chunks are [0,1500) and
 * [1500,3000), and then the remainder [3000,3200); exactly 3000 characters leave end equal to the
 * length, so no remainder is printed.
 */
private const val MAX_LENGTH = 1500

@JvmOverloads
@Keep
fun log(tag: String, message: String?, type: LogType = LogType.LEVEL_DEBUG) {
    if (!debugGlobal) {
        return
    }
    // The caller prefix is added before splitting, so it counts toward the length and appears only
    // on the first chunk.
    var content = wrapContent(message)
    val loopMax = content.length / MAX_LENGTH
    if (loopMax > 0) {
        var start = 0
        var end = 0
        for (i: Int in 0 until loopMax) {
            end = start + MAX_LENGTH
            logPrint(tag, content.substring(start, end), type)
            start = end
        }
        if (end < content.length) logPrint(tag, content.substring(end), type)
    } else {
        logPrint(tag, content, type)
    }
}

private fun logPrint(tag: String, message: String, type: LogType) {
    when (type) {
        LogType.LEVEL_DEBUG -> {
            Log.d(tag, message)
        }
        LogType.LEVEL_INFO -> {
            Log.i(tag, message)
        }
        LogType.LEVEL_ERROR -> {
            Log.e(tag, message)
        }
        LogType.LEVEL_WARNING -> {
            Log.w(tag, message)
        }
        else -> {
            Log.v(tag, message)
        }
    }
}

fun flushXLog(isSync: Boolean) {
    Log.appenderFlush(isSync)
}

fun logStackTrace(tag: String, ex: Throwable) {
    Log.printErrStackTrace(tag, ex, "")
}

fun logFormat(tag: String, format: String, vararg args: Any?) {
    // Formatting uses the device's default locale, and the result goes through log at debug level.
    val rs = String.format(Locale.getDefault(), format, *args)
    log(tag, rs)
}

private fun wrapContent(message: String?): String {
    val stackTrace = Thread.currentThread().stackTrace
    // 跳过日志工具自身的调用帧，定位到实际调用方: the first frame above wrapContent outside this file
    // (log, log$default, the @JvmOverloads forms and logFormat all live here). Counted from
    // wrapContent, since the platform frames below it differ (ART adds VMStack's, the JVM does not).
    val self = stackTrace.indexOfFirst { it.methodName == "wrapContent" }
    val logStack = stackTrace.drop(self).first { it.className != stackTrace[self].className }
    val fileName = logStack.fileName
    // A null file name or any non-.kt name is labelled .java.
    val suffix = if (fileName?.endsWith(SUFFIX_KOTLIN) == true) {
        SUFFIX_KOTLIN
    } else {
        SUFFIX_JAVA
    }

    // For example, the class "com.a.MainActivity$onCreate$1" becomes "MainActivity$onCreate$1.kt",
    // and the $ split below cuts it to "MainActivity.kt".
    var searchName = logStack.className
    var split = searchName.split(Regex("\\."))
    if (split.isNotEmpty()) {
        searchName = split[split.size - 1] + suffix
    }
    if (searchName.contains("$")) {
        split = searchName.split(Regex("\\$"))
        searchName = split[0] + suffix
    }
    val fileLine = logStack.lineNumber
    val methodName = logStack.methodName
    return "[($searchName:$fileLine)#$methodName]:$message"
}
