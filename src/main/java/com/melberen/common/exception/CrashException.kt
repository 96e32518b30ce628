/*
 * Turns an uncaught exception into a report, a toast, listener calls and a log file, then ends the
 * process. Nothing happens until start() installs it as the process-wide default handler. start()
 * also keeps the previous handler, which is passed the crash only when no activity is alive.
 * Listeners registered through setCrashExceptionListener receive the finished report text.
 */
package com.melberen.common.exception

import android.os.Build
import android.os.Looper
import android.os.Process
import android.util.Log
import android.widget.Toast
import com.melberen.common.getContextGlobal
import com.melberen.common.listener.Callback
import com.melberen.common.utils.ActivityExt
import com.melberen.common.utils.getAppVersionCode
import com.melberen.common.utils.getAppVersionName
import com.melberen.common.utils.getCrashPath
import com.melberen.common.utils.getDeviceId
import com.melberen.common.utils.getSimOperatorName
import com.melberen.common.utils.getCurrentTime
import com.melberen.common.utils.createFile
import com.melberen.common.utils.getScreenHeight
import com.melberen.common.utils.getScreenWidth
import com.melberen.common.utils.log
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlin.system.exitProcess

object CrashException : Thread.UncaughtExceptionHandler {

    /**
     * The set keeps insertion order, so listeners are called in the order they were registered,
     * and a repeated callback is kept only once.
     */
    private var mCallback: LinkedHashSet<Callback<String>> = LinkedHashSet()
    private var defaultUncaughtExceptionHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * Device, app version and build fields come before the full stack trace, between the begin and
     * end marker lines.
     */
    private fun getExceptionInfo(ex: Throwable): String =
        StringBuilder("-------------Crash Log Begin-------------\n")
            .append("Phone Id:" + getDeviceId() + '\n')
            .append("SimOperator:" + getSimOperatorName() + '\n')
            .append("ScreenWidth:" + getScreenWidth() + '\n')
            .append("ScreenHeight:" + getScreenHeight() + '\n')
            .append("VersionCode:" + getAppVersionCode() + '\n')
            .append("VersionName:" + getAppVersionName() + '\n')
            .append("Phone Manufacturer:(" + Build.MANUFACTURER + ")\n")
            .append("Phone System Version:( " + Build.VERSION.RELEASE + ")\n")
            .append("Phone Model:(" + Build.MODEL + ")\n")
            .append(Log.getStackTraceString(ex) + '\n')
            .append("-------------Crash Log End-------------\n").toString()

    private fun saveToSdcard(log: String) {
        // The file is named from the current time plus .log and placed inside the crash directory.
        val fileName = getCurrentTime() + ".log"
        val file = File(getCrashPath(), fileName).createFile(false)
        FileOutputStream(file).use { it.write(log.toByteArray()) }
    }

    fun start() {
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this@CrashException)
    }

    override fun uncaughtException(t: Thread, ex: Throwable) {
        ActivityExt.lifecycleCallbacks.appExit()
        val exceptionInfo = getExceptionInfo(ex)
        log(javaClass.simpleName, exceptionInfo)
        // A Toast needs a Looper, so a fresh thread prepares one and then loops to show the
        // message.
        Executors.newSingleThreadExecutor().submit {
            Looper.prepare()
            Toast.makeText(
                getContextGlobal(),
                "很抱歉,程序发生异常,即将退出",
                Toast.LENGTH_SHORT
            ).show()
            Looper.loop()
        }
        mCallback.forEach {
            it.call(exceptionInfo)
        }
        saveToSdcard(exceptionInfo)
        try {
            // Waits 2000 ms so the toast has time to appear before the process is killed.
            Thread.sleep(2000)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        // The crash is also passed to the previous handler only when no activity is alive.
        if (ActivityExt.activityAliveCount == 0) {
            defaultUncaughtExceptionHandler?.uncaughtException(t, ex)
        }
        ActivityExt.apply {
            finishAllActivity()
            // Activities are finished first, then the process is killed; exitProcess runs only if
            // the kill has not already ended the process.
            Process.killProcess(Process.myPid())
        }
        exitProcess(0)
    }

    fun setCrashExceptionListener(callback: Callback<String>) {
        mCallback.add(callback)
    }
}
