/*
 * Holds the application context process-wide and sets up crash handling, the WebView data folder
 * per process, activity lifecycle tracking, the font scale, network monitoring and the RxJava
 * error handler. install must run first, because every other function here reads the context
 * through getContextGlobal. setDebugGlobal then opens Xlog file logging and, in the main process,
 * removes old log files.
 */
package com.melberen.common

import android.annotation.SuppressLint
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.os.Build
import android.webkit.WebView

import com.melberen.common.exception.CrashException
import com.melberen.common.model.FontType
import com.melberen.common.utils.ActivityExt
import com.melberen.common.utils.NetConnectService
import com.melberen.common.utils.createFile
import com.melberen.common.utils.appBackground
import com.melberen.common.utils.getCurProcessName
import com.melberen.common.utils.getLogPath
import com.melberen.common.utils.isHuawei
import com.melberen.common.utils.logStackTrace
import com.melberen.common.utils.trackError
import com.tencent.mars.xlog.Log
import com.tencent.mars.xlog.Xlog

import io.reactivex.plugins.RxJavaPlugins

import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.concurrent.thread

@SuppressLint("StaticFieldLeak")
private var contextGlobal: Context? = null
/**
 * Throws until install has stored a context, so anything that calls this before install fails.
 */
fun getContextGlobal(): Context = contextGlobal ?: throw RuntimeException("install first")

fun install(context: Application) {

    // A second install call returns at once, so the setup below runs only once per process.
    if (contextGlobal != null) return
    // The context must be stored before the calls below, since hookWebViewMultiProcess and
    // setAppFontMode both read it.
    contextGlobal = context.applicationContext
    CrashException.start()
    hookWebViewMultiProcess()
    context.registerActivityLifecycleCallbacks(ActivityExt.lifecycleCallbacks)
    setAppFontMode(FontType.STANDARD)
    NetConnectService.register()
    RxJavaPlugins.setErrorHandler {
        trackError(it)
        logStackTrace("default", it)
    }
}

/**
 * 设置文字大小
 * 应该在Application中配置
 */
var appFontScale: Float = 1.1f
    private set

/**
 * Writes scaledDensity as density times the scale, so a density of 2.0 with LARGE gives 2.6;
 * STANDARD and any other type fall to 1.1.
 */
fun setAppFontMode(mode: FontType) {
    appFontScale = when (mode) {
        FontType.SMALL -> 1.0f
        FontType.LARGE -> 1.3f
        else -> 1.1f
    }
    getContextGlobal().resources.displayMetrics.scaledDensity =
        getContextGlobal().resources.displayMetrics.density * appFontScale

}

var debugGlobal: Boolean = false
    private set

/**
 * 界面隐藏时, 设置app为后台运行
 */
fun trimMemory(level: Int) {
    // Only the UI-hidden level marks the app as in the background, and nothing here sets the flag
    // back to false.
    if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        appBackground = true
}

/**
 * 开启调试
 */
@JvmOverloads
fun setDebugGlobal(consoleOpen: Boolean, logTime: Int = 7, logRoot: String = "",
                   pubKey: String = "", logNamePrefix: String = "Log") {
    debugGlobal = true
    val process = getCurProcessName()
    val mainProcess = process == getContextGlobal().packageName
    // In the main process the name is the prefix; the process "pkg:push" gives "Logpush"; a
    // process name with no colon is used as it stands.
    val logName = if (mainProcess) logNamePrefix else if (process.contains(":")) logNamePrefix + process.substringAfter(":") else process
    if (mainProcess) {
        // 删除超过保留天数的日志文件
        thread {
            try {
                val readFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
                File(getLogPath(logRoot)).createFile(false)
                        .listFiles()
                        ?.filter {
                            it.name.endsWith(".xlog")
                        }
                        ?.forEach {
                            // Takes the text between the first "_" and the first "." of the file
                            // name and reads it as yyyyMMdd.
                            val s = it.name.substring(it.name.indexOf("_") + 1, it.name.indexOf("."))
                            // With the default logTime of 7, a file dated more than 604,800,000 ms
                            // ago is deleted.
                            if (readFormat.parse(s)?.let { date -> System.currentTimeMillis() - date.time > logTime * 86_400_000L } == true) {
                                it.delete()
                            }
                        }
            } catch (e: Throwable) {
            }
        }
    }
    if (logName.isNotEmpty()) {
        Xlog.open(true, 1, 0, "${getContextGlobal().cacheDir}/xlog", getLogPath(logRoot), logName, pubKey)
        Log.setLogImp(Xlog())
        Xlog.setConsoleLogOpen(consoleOpen)
    }
}

/**
 * webView 导致 file has already locked
 * 解决多进程的问题
 */
private fun hookWebViewMultiProcess() {
    //只接受9.0以上
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
    try {
        val process = getCurProcessName()
        // The main process keeps the unsuffixed folder.
        var processSuffix = ""
        // Any process other than the main one gets its own WebView data folder, so its lock file
        // path ends in "_" plus the process name.
        if (process != getContextGlobal().packageName) {
            WebView.setDataDirectorySuffix(process)
            processSuffix = "_" + process
        }
        val paths = arrayListOf("${getContextGlobal().dataDir.absolutePath}/app_webview$processSuffix/webview_data.lock")
        if (isHuawei()) {
            //华为适配
            paths.add("${getContextGlobal().dataDir.absolutePath}/app_hws_webview$processSuffix/webview_data.lock")
        }
        for (item in paths) {
            val file = File(item)
            // If tryLock can open and lock the existing file, it is left alone; if it throws, the
            // file is rebuilt with createFile(true).
            if (file.exists()) {
                try {
                    //如果存在, 则看能不能读写该文件
                    RandomAccessFile(file, "rw").use { it.channel.tryLock().close() }
                } catch (e: Exception) {
                    //不能则重建该文件
                    file.createFile(true)
                }
            }
        }
    } catch (_: Throwable) {
    }
}
