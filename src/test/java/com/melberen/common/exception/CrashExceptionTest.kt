/*
 * Drives the crash handler by handing it an exception directly, then checks every effect: the
 * report sent to listeners, delegation to the previously installed handler, the toast text, the
 * saved log file and the attempted exit. A second test checks that RxJava errors with nowhere to
 * go are logged, not rethrown.
 */
package com.melberen.common.exception

import com.melberen.common.exitsProcess
import com.melberen.common.listener.Callback
import com.melberen.common.utils.getCrashPath
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CrashExceptionTest {

    @Test
    fun uncaughtExceptionReportsSavesAndExits() {
        val reports = mutableListOf<String>()
        val callback = Callback<String> { reports.add(it) }
        CrashException.setCrashExceptionListener(callback)
        // Registering the same listener twice still produces a single report, as the size check
        // below shows.
        CrashException.setCrashExceptionListener(callback)
        var previous: Throwable? = null
        // This handler is installed before start so that start can capture it as the previous
        // handler. The check that previous received the crash depends on this order.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> previous = e }
        CrashException.start()
        val crash = IllegalStateException("boom")

        // exitsProcess blocks the exit that the handler attempts and reports that it happened.
        assertTrue(exitsProcess { CrashException.uncaughtException(Thread.currentThread(), crash) })

        assertEquals(1, reports.size)
        assertTrue(reports[0].contains("VersionName:") && reports[0].contains("boom"))
        assertSame(crash, previous)
        assertEquals("很抱歉,程序发生异常,即将退出", ShadowToast.getTextOfLatestToast())
        // single fails unless the crash directory holds exactly one .log file. That file must hold
        // the same text that was sent to the listener.
        val saved = File(getCrashPath()).listFiles()!!.single { it.name.endsWith(".log") }
        assertEquals(reports[0], saved.readText())
    }

    @Test
    fun undeliverableRxErrorIsLoggedNotThrown() {
        RxJavaPlugins.onError(IllegalStateException("rx lost"))
        assertTrue(ShadowLog.getLogsForTag("default").any { it.msg.contains("rx lost") })
    }
}
