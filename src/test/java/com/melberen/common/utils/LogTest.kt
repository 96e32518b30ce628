/*
 * Checks the file logger: nothing is written while debug is off, turning debug on deletes log
 * files from earlier days, and each entry records the caller's file, line and method. Verbose
 * entries are dropped and long messages are split. flushXLog forces buffered entries to disk
 * before the daily file is read.
 */
package com.melberen.common.utils

import com.melberen.common.setDebugGlobal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LogTest {

    @Test
    fun debugLoggingWritesTheDailyFileAndSweepsOldOnes() {
        // Debug is off by default, so even logcat receives nothing.
        log("quiet", "before")
        assertTrue(ShadowLog.getLogsForTag("quiet").isEmpty())

        val dir = File(getLogPath())
        val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        val old = File(dir, "Log_20200101.xlog").apply { writeText("old\n") }
        val fresh = File(dir, "Log_$today.xlog")
        setDebugGlobal(true)
        // The sweep runs asynchronously, so the loop waits up to about one second for the old file
        // to go.
        repeat(50) { if (old.exists()) Thread.sleep(20) }
        assertFalse(old.exists())

        // line is the number of the next source line, the first log call; inserting lines before
        // the calls shifts every expected caller tag.
        val line = Throwable().stackTrace[0].lineNumber + 1
        log("T", "hello")
        log("T", "x".repeat(3200), LogType.LEVEL_WARNING)
        log("T", "hidden", LogType.LEVEL_VERBOSE)
        logFormat("T", "%d-%s", 7, "a")
        logStackTrace("T", IllegalStateException("boom"))
        flushXLog(true)

        val text = fresh.readText()
        val caller = "(LogTest.kt:%d)#debugLoggingWritesTheDailyFileAndSweepsOldOnes]:"
        assertTrue(text, text.contains(caller.format(line) + "hello"))
        // line + 1 is the long warning, and line + 3 is logFormat, because the verbose call sits
        // between them.
        assertTrue(text.contains(caller.format(line + 1) + "xxx"))
        assertTrue(text.contains(caller.format(line + 3) + "7-a"))
        // The single 3200-character warning must yield three [W] lines, so long messages are
        // written in chunks.
        assertEquals(3, text.lines().count { it.startsWith("[W]") })
        assertFalse(text.contains("hidden"))
        assertTrue(text.contains("boom"))
        assertTrue(ShadowLog.getLogsForTag("T").any { it.msg.endsWith("hello") })
    }
}
