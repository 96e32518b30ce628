/*
 * Gathers app-wide helpers built on the global context from getContextGlobal(): background-state
 * listeners, click debouncing, process and service queries, storage paths, package and signature
 * lookups, device identifiers, soft-keyboard control and restart. Most identifier getters follow
 * one pattern. They return empty until appPrivacyGrant() has run, then read a Preference-backed
 * cache in the "preference.system" store, query the system only while that cache is empty, and
 * store only non-empty results so later calls retry. Top-level properties such as rootPath,
 * appPrivacyState and macAddress are set up when this file's class first loads, so the global
 * context must already exist by then.
 */
package com.melberen.common.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings

import androidx.annotation.ChecksSdkIntAtLeast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.melberen.common.R
import com.melberen.common.getContextGlobal
import com.melberen.common.delegate.Preference
import com.melberen.common.listener.Callback
import com.melberen.common.model.EnvironmentType
import com.melberen.common.secure.aes.AesCbc

import java.io.File
import java.io.FileInputStream
import java.net.NetworkInterface
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

import kotlin.jvm.JvmOverloads
import kotlin.system.exitProcess

/**
 * Shared by every caller of the no-argument isFastDoubleClick. An accepted click anywhere makes a
 * click anywhere else within CLICK_TIME_STEP ms count as fast.
 */
private var lastClickTime: Long = 0 //最后一次点击时间
private const val CLICK_TIME_STEP = 800L //两次点击时间间隔，单位毫秒
/**
 * Listeners are the keys and the Boolean value only marks presence. A concurrent map lets register
 * and unregister run while the appBackground setter iterates.
 */
private val backgroundListeners = ConcurrentHashMap<Callback<Boolean>, Boolean>()

/**
 * 是否在应用后台
 */
@Volatile
var appBackground = true
    /**
     * Listeners fire only on a real change and receive the new value, so setting the same value
     * twice notifies nobody. Callbacks run on whichever thread assigns the property.
     */
    set (value) {
        if (field != value) {
            field = value
            backgroundListeners.forEach {
                it.key.call(value)
            }
        }
    }

/**
 * Because the listener is a map key, registering the same instance twice keeps one entry and it is
 * notified once.
 */
fun registerBackgroundListener(listener: Callback<Boolean>) {
    backgroundListeners[listener] = true
}

/**
 * Removal relies on the listener's equals/hashCode, so pass the same instance that was registered.
 */
fun unregisterBackgroundListener(listener: Callback<Boolean>) {
    backgroundListeners.remove(listener)
}

/**
 * Key in the "preference.system" store holding whether the privacy agreement was accepted.
 */
private const val APP_PRIVACY_HAS_GRANT = "app.privacy.grant"
/**
 * Initialising this reads preferences, so getContextGlobal() must be set before anything in this file
 * is first touched.
 */
private var privacyHasGrant by Preference(APP_PRIVACY_HAS_GRANT, false, "preference.system")
@Volatile
private var appPrivacyState = privacyHasGrant
fun appPrivacyHasGrant() = appPrivacyState

/**
 * 隐私协议
 */
fun appPrivacyGrant() {
    // Granting is idempotent: a second call returns before touching storage or the OAID generator.
    if (appPrivacyState) {
        return
    }
    // The persisted flag is written before the in-memory flag, so the grant survives a restart
    // once this line has run.
    privacyHasGrant = true
    appPrivacyState = true
    // When no OAID is cached, the generator class is loaded by name and constructed with the
    // global context. Any failure, including the class not being found, is swallowed, so granting
    // always completes.
    if (deviceOaId.isEmpty()) {
        try {
            Class.forName("com.melberen.oaid.OaIdGenerator").getConstructor(Context::class.java).newInstance(getContextGlobal())
        } catch (t: Throwable) {
        }
    }
}

/**
 * 连续点击检测
 */
fun isFastDoubleClick(): Boolean {
    val currentTime = System.currentTimeMillis()
    val timeInterval = currentTime - lastClickTime
    // Only intervals from 1 to 799 ms count as a double click. An interval of 0 or a negative one
    // does not, and it resets the base. Example: last accepted click at 1000 and a click at 1500
    // gives 500, so the result is true and the base stays 1000. A click at 1800 gives 800, so the
    // result is false and 1800 becomes the base.
    if (timeInterval in 1..(CLICK_TIME_STEP - 1)) {
        return true
    }
    lastClickTime = currentTime
    return false
}

/**
 * 连续点击检测
 */
fun isFastDoubleClick(view: View): Boolean {
    try {
        val currentTime = System.currentTimeMillis()
        // The timestamp is stored per view under a resource-id tag, so each view is debounced on
        // its own. A missing or non-Long tag reads as null and counts as a first click.
        val lastClickTime = view.getTag(R.id.tag_view_onclick_timestamp) as? Long
        // Unlike the global variant, any interval under 800 ms counts as fast here, including 0.
        if (null != lastClickTime && currentTime - lastClickTime < CLICK_TIME_STEP) {
            return true
        }
        view.setTag(R.id.tag_view_onclick_timestamp, currentTime)
    } catch (e: Exception) {
        logStackTrace("default", e)
    }
    return false
}

/**
 * 连续点击检测
 */
fun isFastDoubleClick(any: Any): Boolean {
    try {
        val currentTime = System.currentTimeMillis()
        // Keyed by hashCode, so two distinct objects with equal hash codes share one timestamp.
        // The map lives on ActivityExt.lifecycleCallbacks.
        val lastClickTime = ActivityExt.lifecycleCallbacks.eventTimestamp[any.hashCode()]
        if (null != lastClickTime && currentTime - lastClickTime < CLICK_TIME_STEP) {
            return true
        }
        ActivityExt.lifecycleCallbacks.eventTimestamp[any.hashCode()] = currentTime
    } catch (e: Exception) {
        logStackTrace("default", e)
    }
    return false
}

/**
 * 检查当前进程是否为主进程
 */
fun checkMainProcess(): Boolean {
    // The main process carries the package name, while processes declared with their own process
    // name report something else, so for those this returns false.
    return getCurProcessName() == getContextGlobal().packageName
}

/**
 * 检查当前线程是否为主线程
 */
fun checkMainThread(): Boolean {
    return Thread.currentThread() == Looper.getMainLooper().thread
}

/**
 * 检查后台服务是否存活
 */
fun checkServiceExisted(serviceName: String): Boolean {
    val manager = getContextGlobal().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Matches on the fully qualified class name only. Newer Android versions limit this list to
    // the caller's own services.
    val list = manager.getRunningServices(Integer.MAX_VALUE)
    if (list.isNullOrEmpty()) {
        return false
    }
    list.forEach {
        if (it.service.className == serviceName) {
            return true
        }
    }
    return false
}

/**
 * 获取运行中的后台服务列表
 */
fun getRunningServices(foreground: Boolean = true): List<String> {
    val serviceNames = mutableListOf<String>()
    val manager = getContextGlobal().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val list = manager.getRunningServices(Integer.MAX_VALUE)
    if (list.isNullOrEmpty()) {
        return emptyList()
    }
    list.forEach {
        // Keeps only services in this exact process and uid, so services in the app's other
        // processes are left out.
        if (it.uid != Process.myUid() || it.pid != Process.myPid()) {
            return@forEach
        }
        // With foreground true, the default, only services running in the foreground state are
        // listed.
        if (foreground) {
            if (it.foreground) {
                serviceNames.add(it.service.className)
            }
        } else {
            serviceNames.add(it.service.className)
        }
    }
    return serviceNames
}

/**
 * 获取当前进程名
 */
@SuppressLint("PrivateApi")
fun getCurProcessName(): String {
    var processName: String? = null
    // API 28 and later read the name directly. Older versions call
    // ActivityThread.currentProcessName by reflection and use the result only if it is a String.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
        processName = Application.getProcessName()
    } else {
        //1)通过反射获取当前进程名
        val currentProcessName = "android.app.ActivityThread".reflectPublicStaticMethod("currentProcessName")
        if (currentProcessName is String) {
            processName = currentProcessName
        }
    }
    // A null or empty name from the first step falls through to the ActivityManager lookup and
    // then to /proc.
    if (!processName.isNullOrEmpty()) {
        return processName
    }

    //2)通过ActivityManager获取当前进程名
    val processId = Process.myPid()
    try {
        val manager = getContextGlobal().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Any failure here, including a null process list, is logged and the /proc fallback runs.
        manager.runningAppProcesses.forEach {
            if (it.pid == processId) {
                return it.processName
            }
        }
    } catch (e: Exception) {
        logStackTrace("getCurProcessName", e)
    }

    //3)通过读取 "/proc/$processId/cmdline" 获取当前进程名
    val bytes = ByteArray(128)
    var length: Int
    var fileInputStream: FileInputStream? = null
    try {
        fileInputStream = FileInputStream("/proc/$processId/cmdline")
        length = fileInputStream.read(bytes)
        if (length <= 0) {
            return ""
        }
        for (i in 0 until length) {
            if (bytes[i] <= 0) {
                length = i
                break
            }
        }
        return String(bytes, 0, length)
    } catch (e: Exception) {
        logStackTrace("getCurProcessName", e)
        return ""
    } finally {
        try {
            fileInputStream?.close()
        } catch (e: Exception) {
            logStackTrace("getCurProcessName", e)
        }
    }
}

/**
 * 应用文件根路径，优先使用外部私有目录
 */
val rootPath: String = getContextGlobal().getExternalFilesDir("")?.absolutePath ?: getContextGlobal().filesDir.absolutePath

/**
 * 图片缓存路径
 */
fun getImgCachePath(): String {
    return File(rootPath + File.separator + "imageCache").createFile(false).absolutePath
}

/**
 * 下载文件存放路径
 */
fun getDownloadPath(): String {
    return File(rootPath + File.separator + "download").createFile(false).absolutePath
}

/**
 * The first non-empty root passed to getLogPath is kept for the life of the process, and later
 * arguments are ignored.
 */
private var logRootPath: String = ""
/**
 * 日志文件路径
 *
 * @param logRoot 指定日志所处的根路径
 */
@JvmOverloads
fun getLogPath(logRoot: String = ""): String {
    if (logRootPath.isEmpty()) {
        // A trailing separator is removed, so "/x/app/" and "/x/app" both lead to
        // "/x/app/full_log".
        logRootPath = logRoot.removeSuffix(File.separator)
    }
    // The custom root is used only while WRITE_EXTERNAL_STORAGE is granted. Otherwise logs go
    // under rootPath, so the returned path can change between calls if the permission changes.
    if (logRootPath.isNotEmpty() && ContextCompat.checkSelfPermission(getContextGlobal(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
        return File(logRootPath + File.separator + "full_log").createFile(false).absolutePath
    }
    return File(rootPath + File.separator + "full_log").createFile(false).absolutePath
}

/**
 * 崩溃日志文件路径
 */
fun getCrashPath(): String {
    return File(rootPath + File.separator + "crash_log").createFile(false).absolutePath
}

/**
 * 用应用程序类型Intent可获取设备安装的所有应用市场的包名
 */
fun Context.queryInstalledMarketPkg(): List<String> {
    // Resolves activities with the MAIN action and APP_MARKET category. One entry is added per
    // matching activity, so a market exposing several activities appears more than once. On
    // Android 11 and later the result depends on the manifest's package-visibility declarations.
    val intent = Intent()
    intent.action = "android.intent.action.MAIN"
    intent.addCategory("android.intent.category.APP_MARKET")
    val list = packageManager.queryIntentActivities(intent, 0)
    val marketList = mutableListOf<String>()
    for (i in list.indices) {
        val e = list[i]
        // activity的封装类，主要包含应用中的activity的信息
        val info = e.activityInfo
        // 得到应用的包名
        val packageName = info.packageName
        if (packageName.isNotEmpty()) {
            // 加到集合里面
            marketList.add(packageName)
        }
    }
    return marketList
}

/**
 * 大于等于11
 */
@ChecksSdkIntAtLeast(api = Build.VERSION_CODES.R)
fun atLeastR() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

/**
 * 大于等于10
 */
@ChecksSdkIntAtLeast(api = Build.VERSION_CODES.Q)
fun atLeastQ() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

/**
 * 大于等于9
 */
@ChecksSdkIntAtLeast(api = Build.VERSION_CODES.P)
fun atLeastP() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

/**
 * 大于等于8
 */
@ChecksSdkIntAtLeast(api = Build.VERSION_CODES.O)
fun atLeastO() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

/**
 * 大于等于7
 */
@ChecksSdkIntAtLeast(api = Build.VERSION_CODES.N)
fun atLeastN() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

/**
 * 大于等于6
 */
@ChecksSdkIntAtLeast(api = Build.VERSION_CODES.M)
fun atLeastM() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

/**
 * 获取已安装应用的包名列表
 * @return 应用包名列表
 */
fun Context.getInstalledPkg(): List<String> {
    // With flags 0 only basic package info is loaded. Package-visibility rules on Android 11 and
    // later also limit which packages are returned.
    val packageList = packageManager.getInstalledPackages(0)
    val packageNameList = mutableListOf<String>()
    //packageList.size  应用总数
    for (i in packageList.indices) {
        val packageInfo = packageList[i]
        val packageName = packageInfo.applicationInfo.packageName
        if (packageName.isNotEmpty()) {
            // 加到集合里面
            packageNameList.add(packageName)
        }
    }
    return packageNameList
}

/**
 * 根据包名检查应用程序是否安装
 *
 * @param packageName 应用程序包名
 */
fun Context.isAppInstalled(packageName: String): Boolean {
    val packageManager = this.packageManager
    try {
        // Returns false both for unknown packages and for installed but disabled apps, since the
        // result is ApplicationInfo.enabled.
        return packageManager.getApplicationInfo(packageName, 0).enabled
    } catch (ignore: PackageManager.NameNotFoundException) {
    }
    return false
}

/**
 * 开启市场应用详情
 * @param appPkg 应用包名
 * @param marketPkg 应用市场包名
 */
fun Context.launchAppDetail(appPkg: String, marketPkg: String) {
    // setPackage targets one market app. If that app is absent, startActivity throws
    // ActivityNotFoundException to the caller. NEW_TASK lets a non-Activity context start it.
    val intent = Intent("android.intent.action.VIEW", Uri.parse("market://details?id=$appPkg"))
    intent.setPackage(marketPkg)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

/**
 * 安装应用
 */
fun Context.installApk(file: File) {
    val intent = Intent()
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.action = Intent.ACTION_VIEW
    // From API 24, file URIs cannot be handed to other apps. A FileProvider content URI with
    // authority "<package>.fileProvider" is used instead, and the installer gets read permission.
    // That authority must match the provider declared in the manifest.
    val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        FileProvider.getUriForFile(this, "${packageName}.fileProvider", file)
    } else {
        file.fileUri()
    }
    intent.setDataAndType(uri, "application/vnd.android.package-archive")
    startActivity(intent)
}

/**
 * 卸载应用
 */
fun Context.uninstallApk(packageName: String) {
    val packageURI = Uri.parse("package:$packageName")
    // Opens the system uninstall confirmation for the given package.
    startActivity(Intent(Intent.ACTION_DELETE, packageURI))
}

/**
 * 获取app MD5
 */
@SuppressLint("PackageManagerGetSignatures")
fun getAppMd5(): String {
    // Hashes only the first signature returned by GET_SIGNATURES, using encodeMd5. No exception is
    // caught here, unlike the version lookups below.
    val packageInfo = getContextGlobal().packageManager.getPackageInfo(getContextGlobal().packageName, PackageManager.GET_SIGNATURES)
    return packageInfo.signatures[0].toByteArray().encodeMd5()
}

/**
 * 获取app版本号
 */
fun getAppVersionCode(): Long {
    // 获取包管理器
    val packageManager: PackageManager = getContextGlobal().packageManager
    // If the package lookup fails the result is 0. API 28 and later read longVersionCode, which
    // includes versionCodeMajor in its upper 32 bits. Older versions widen the int versionCode.
    val packageInfo: PackageInfo = try {
        // 获取包信息
        packageManager.getPackageInfo(getContextGlobal().packageName, 0)
    } catch (e: Exception) {
        return 0
    }
    return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
        // 获取版本号 versionCode
        packageInfo.longVersionCode
    } else {
        packageInfo.versionCode.toLong()
    }
}

/**
 * 获取app版本名
 */
fun getAppVersionName(): String {
    // 获取包管理器
    val packageManager: PackageManager = getContextGlobal().packageManager
    val packageInfo: PackageInfo = try {
        // 获取包信息
        packageManager.getPackageInfo(getContextGlobal().packageName, 0)
    } catch (e: Exception) {
        // If the package lookup fails the result is "".
        return ""
    }
    // 获取版本名
    return packageInfo.versionName
}

/**
 * 获取app名字
 */
fun getAppName(): String {
    return try {
        val pm: PackageManager = getContextGlobal().packageManager
        val applicationInfo: ApplicationInfo = pm.getApplicationInfo(getContextGlobal().packageName, PackageManager.GET_META_DATA)
        // loadLabel resolves the manifest label and falls back to the package name. Any failure
        // gives "".
        applicationInfo.loadLabel(pm).toString()
    } catch (t: Throwable) {
        ""
    }
}

/**
 * 获取sim卡的运营商
 */
fun getSimOperatorName(): String {
    val manager = getContextGlobal().getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    // Resolution order: the SIM operator code from the table, then the SIM operator name, then the
    // network operator code from the table, then the network operator name, else this default
    // text. Example: simOperator "46001" returns at once. simOperator "99999" with an empty SIM
    // name and networkOperator "46000" returns the name mapped for 46000.
    var simOperatorName = "未知运行商"

    // 优先使用getSimOperatorName
    var simOperator = manager?.simOperator
    if (simOperator != null) {
        simOperatorName = getSimOperatorName(simOperator)
        if (simOperatorName.isNotEmpty()) {
            return simOperatorName
        }
        // Keeps the SIM's own name as the fallback. An empty name becomes the default text.
        simOperatorName = manager?.simOperatorName?.ifEmpty { null } ?: "未知运行商"
    }

    simOperator = manager?.networkOperator
    if (simOperator != null) {
        val networkOperatorName = getSimOperatorName(simOperator)
        if (networkOperatorName.isNotEmpty()) {
            return networkOperatorName
        }
        // The network operator name replaces the SIM-based fallback only when it is non-empty.
        simOperatorName = manager?.networkOperatorName?.ifEmpty { null } ?: simOperatorName
    }

    return simOperatorName
}

/**
 * Maps a five-digit operator code to one of three carrier names. Any other code, including "",
 * gives "" so the caller moves to the next source.
 */
private fun getSimOperatorName(s: String): String {
    return when (s) {
        "46000", "46002", "46004", "46007", "46020" ->
            "中国移动"
        "46001", "46006", "46009" ->
            "中国联通"
        "46003", "46005", "46011" ->
            "中国电信"
        else ->
            ""
    }
}

private const val DEVICE_ME_ID = "device.me.id"
/**
 * Cached MEID. It stays empty until a successful read stores a non-empty value.
 */
private var deviceMeId by Preference(DEVICE_ME_ID, "", "preference.system")

/**
 * 获取MEID，移动通信设备识别码
 *
 * 该方法需要隐私授权和READ_PHONE_STATE权限
 */
@SuppressLint("MissingPermission")
fun getMeid(): String {
    if (!appPrivacyHasGrant()) {
        log("default", "privacy has not grant")
        return ""
    }
    if (deviceMeId.isEmpty()) {
        // The MEID is read only on API 28 and earlier with READ_PHONE_STATE granted. Otherwise the
        // cached value, possibly empty, is returned. getMeid is called by reflection, and only a
        // non-empty result is stored, so later calls retry.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
            && ContextCompat.checkSelfPermission(getContextGlobal(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            val manager = getContextGlobal().getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return ""
            val meid = manager.reflectPublicMethod("getMeid") as? String
            if (!meid.isNullOrEmpty()) {
                deviceMeId = meid
            }
        }
    }
    return deviceMeId
}

private const val DEVICE_ME_ASSISTANT = "device.me.assistant"
private var deviceMeIdAssistant by Preference(DEVICE_ME_ASSISTANT, "", "preference.system")

/**
 * 获取第二卡MEID
 *
 * 该方法需要隐私授权和READ_PHONE_STATE权限
 */
@SuppressLint("MissingPermission")
fun getMeidAssistant(): String {
    if (!appPrivacyHasGrant()) {
        log("default", "privacy has not grant")
        return ""
    }
    if (deviceMeIdAssistant.isEmpty()) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
            && ContextCompat.checkSelfPermission(getContextGlobal(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            val manager = getContextGlobal().getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return ""
            // Same as getMeid, but it passes slot index 1 to the int overload.
            val meid = manager.reflectPublicMethod("getMeid", arrayOf(Int::class.java), arrayOf(1)) as? String
            if (!meid.isNullOrEmpty()) {
                deviceMeIdAssistant = meid
            }
        }
    }
    return deviceMeIdAssistant
}

/**
 * 获取手机号, 默认卡
 *
 * 该方法需要READ_PHONE_STATE权限，Android 10及以上还需要READ_PHONE_NUMBERS和READ_SMS权限
 */
@SuppressLint("HardwareIds")
fun getPhoneNumber(): String {
    // Not gated on the privacy grant and not cached, unlike the identifiers. Above API 28,
    // READ_PHONE_NUMBERS and READ_SMS must also be granted, otherwise the result is "".
    if (ContextCompat.checkSelfPermission(getContextGlobal(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
        return ""
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
        if (ContextCompat.checkSelfPermission(getContextGlobal(), Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
            return ""
        }
        if (ContextCompat.checkSelfPermission(getContextGlobal(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            return ""
        }
    }
    return try {
        val manager = getContextGlobal().getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // A missing manager or a null line1Number gives "".
        manager?.line1Number ?: ""
    } catch (e: Exception) {
        log("default", e.message ?: "")
        ""
    }
}

/**
 * 获取设备软件版本号
 *
 * 该方法需要READ_PHONE_STATE权限
 */
fun getDeviceSoftwareVersion(): String? {
    val manager = getContextGlobal().getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    // Returns "unknown" when the permission is missing or the call throws. It can still return
    // null when the manager is absent or the system returns null, hence String?.
    return if (ContextCompat.checkSelfPermission(getContextGlobal(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
        try {
            manager?.deviceSoftwareVersion
        } catch (e: Exception) {
            log("default", e.message ?: "")
            "unknown"
        }
    } else {
        log("default", "permission denied")
        "unknown"
    }
}

/**
 * 获取卡的状态，第二张卡可按参数1获取卡状态
 */
fun getSimState(slotIndex: Int): Int {
    // Without a TelephonyManager the result is SIM_STATE_UNKNOWN.
    val manager = getContextGlobal().getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return TelephonyManager.SIM_STATE_UNKNOWN
    return try {
        // Calls the slot-index overload by reflection. If that fails or returns a non-Int,
        // including null, the cast throws and the default-slot simState is returned instead.
        manager.reflectPublicMethod("getSimState", arrayOf(Int::class.java), arrayOf(slotIndex)) as Int
    } catch (e: Exception) {
        manager.simState
    }
}

private const val DEVICE_ID = "device.id2"
private var deviceIdentification by Preference(DEVICE_ID, "", "preference.system")

/**
 * 获取设备唯一标识（MD5），该方法需要隐私授权
 */
@SuppressLint("HardwareIds")
fun getDeviceId(): String {
    if (!appPrivacyHasGrant()) {
        log("default", "privacy has not grant")
        return ""
    }
    if (deviceIdentification.isEmpty()) {
        // Source order: IMEI, then MAC, then a random UUID when both are empty or the MAC equals
        // "02:00:00:00:00:00". The chosen value is MD5-hashed and stored, so a UUID-based id stays
        // stable for as long as the preference holds it.
        var uid = getImei()
        if (uid.isEmpty()) {
            uid = getAddressMac()
        }
        if (uid.isEmpty() || uid == "02:00:00:00:00:00") {
            uid = UUID.randomUUID().toString()
        }
        deviceIdentification = uid.encodeMd5()
    }
    return deviceIdentification
}

private const val DEVICE_IMEI = "device.imei"
private var phoneImei by Preference(DEVICE_IMEI, "", "preference.system")

/**
 * 获取手机IMEI码, 默认卡
 *
 * 该方法需要隐私授权和READ_PHONE_STATE权限
 */
@SuppressLint("HardwareIds", "MissingPermission")
fun getImei(): String {
    if (!appPrivacyHasGrant()) {
        log("default", "privacy has not grant")
        return ""
    }
    if (phoneImei.isEmpty()) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
            && ContextCompat.checkSelfPermission(getContextGlobal(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            val telephonyManager = getContextGlobal().getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return ""
            // Tries getImei by reflection, then getDeviceId by reflection, then the public
            // deviceId property. Any non-null result stops the chain, and an empty string is never
            // stored.
            var id = telephonyManager.reflectPublicMethod("getImei") as? String ?: telephonyManager.reflectPublicMethod("getDeviceId") as? String
            if (id == null) {
                id = telephonyManager.deviceId ?: ""
            }
            if (id.isNotEmpty()) {
                phoneImei = id
            }
        }
    }
    return phoneImei
}

private const val DEVICE_IMEI_ASSISTANT = "device.imei.assistant"
private var phoneImeiAssistant by Preference(DEVICE_IMEI_ASSISTANT, "", "preference.system")

/**
 * 获取第二卡卡IMEI，可通过getSimState()判断
 *
 * 该方法需要隐私授权和READ_PHONE_STATE权限
 */
@SuppressLint("HardwareIds", "MissingPermission")
fun getImeiAssistant(): String {
    if (!appPrivacyHasGrant()) {
        log("default", "privacy has not grant")
        return ""
    }
    if (phoneImeiAssistant.isEmpty()) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
            && ContextCompat.checkSelfPermission(getContextGlobal(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            val telephonyManager = getContextGlobal().getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return ""
            // Slot-1 overloads are tried first. If both return null, it falls back to the
            // default-slot deviceId and then getImei(), so on single-SIM devices this can equal
            // the default IMEI.
            var id = telephonyManager.reflectPublicMethod("getImei", arrayOf(Int::class.java), arrayOf(1)) as? String
                ?: telephonyManager.reflectPublicMethod("getDeviceId", arrayOf(Int::class.java), arrayOf(1)) as? String
            if (id == null) {
                id = telephonyManager.deviceId
            }
            if (id == null) {
                id = getImei()
            }
            if (id.isNotEmpty()) {
                phoneImeiAssistant = id
            }
        }
    }
    return phoneImeiAssistant
}

private const val DEVICE_MAC = "device.mac"
private var deviceMac by Preference(DEVICE_MAC, "", "preference.system")
/**
 * Decrypted once at class load from the preference. deviceMac holds the AES-CBC encrypted form,
 * and macAddress holds the plain value in memory.
 */
private var macAddress: String = AesCbc.decrypt(deviceMac, "YOUR_MAC_AES_KEY_HEX")

/**
 * 获取设备的mac地址
 *
 * 该方法需要隐私授权
 */
@SuppressLint("HardwareIds")
fun getAddressMac(): String {
    if (!appPrivacyHasGrant()) {
        log("default", "privacy has not grant")
        return ""
    }
    if (macAddress.isEmpty()) {
        var mac = ""
        try {
            // Only the interface named wlan0, compared case-insensitively, is examined. A null
            // hardware address stops the search with mac still empty.
            for (nif in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.name.equals("wlan0", true)) {
                    continue
                }
                // 获取mac的byte数组
                val mByte = nif.hardwareAddress ?: break
                val stringBuilder = StringBuilder()
                for (b in mByte) {
                    // Each byte becomes two uppercase hex digits and a colon, then the trailing
                    // colon is dropped. Bytes 0A 1B 2C 3D 4E 5F give "0A:1B:2C:3D:4E:5F".
                    stringBuilder.append(String.format("%02X:", b))
                }
                // 删除最后一个":"
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.deleteCharAt(stringBuilder.length - 1)
                }
                mac = stringBuilder.toString()
                if (mac.isEmpty()) {
                    // A zero-length address is replaced with this fixed string, which getDeviceId
                    // treats the same as having no MAC.
                    mac = "02:00:00:00:00:00"
                }
                break
            }
        } catch (ignore: Exception) {
        }
        // Only a found MAC is encrypted and stored. After an exception or when wlan0 is absent,
        // the next call scans again.
        if (mac.isNotEmpty()) {
            deviceMac = AesCbc.encrypt(mac, "YOUR_MAC_AES_KEY_HEX")
            macAddress = mac
        }
    }
    return macAddress
}

/**
 * 程序详情页
 */
fun Context.openAppSetting() {
    // Opens the system app-details settings screen for this app. NEW_TASK allows a non-Activity
    // context.
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName))
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    startActivity(intent)
}

/**
 * 切换软键盘的显示状态
 */
fun Context.toggleSoftInput() {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Flips keyboard visibility whatever view has focus.
    imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED)
}

/**
 * 显示软键盘
 */
fun View.showSoftInput(): Boolean {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // SHOW_FORCED keeps the keyboard up until it is hidden explicitly. The result tells whether
    // the request was accepted.
    return imm.showSoftInput(this, InputMethodManager.SHOW_FORCED)
}

/**
 * 为当前焦点显示软键盘
 */
fun Activity.showSoftInput(): Boolean = currentFocus?.showSoftInput() ?: false

/**
 * 隐藏软键盘
 */
fun View.hideSoftInput(): Boolean {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Uses this view's window token, so it acts on the window the view is attached to.
    return imm.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * 隐藏软键盘
 */
fun Activity.hideSoftInput(): Boolean = currentFocus?.hideSoftInput() ?: false

private const val USER_AGENT = "user.agent"
private var userAgent by Preference(USER_AGENT, "", "preference.system")

/**
 * 获取WebView默认UserAgent，该方法需要隐私授权
 */
fun getAppUserAgent(): String {
    if (!appPrivacyHasGrant()) {
        log("default", "privacy has not grant")
        return ""
    }
    if (userAgent.isEmpty()) {
        // The default WebView user agent is computed once and stored. A failure stores "", so the
        // next call tries again.
        userAgent = try {
            WebSettings.getDefaultUserAgent(getContextGlobal())
        } catch (e: Exception) {
            ""
        }
    }
    return userAgent
}

fun appEnvironment(): EnvironmentType {
    return try {
        // Parses the appEnvironment string by enum constant name. An unknown name or any failure
        // falls back to PRODUCT.
        EnvironmentType.valueOf(appEnvironment)
    } catch (e: Exception) {
        EnvironmentType.PRODUCT
    }
}

fun appJenkinsJob() = appJenkinsJob

/**
 * 程序重启
 */
fun restartApp() {
    val packageName = getContextGlobal().packageName
    val pm = getContextGlobal().packageManager
    // Without a launch intent the function returns and the process keeps running.
    val launchIntent = pm.getLaunchIntentForPackage(packageName) ?: return
    // Starts the launch activity in a fresh task that clears the old one, then ends the current
    // process with exit code 0.
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    ContextCompat.startActivity(getContextGlobal(), launchIntent, null)
    exitProcess(0)
}

/**
 * 获取内存总大小
 */
fun getMemoryTotalSize(): Long {
    val activityManager = getContextGlobal().getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return 0
    val mi = ActivityManager.MemoryInfo()
    return try {
        activityManager.getMemoryInfo(mi)
        // Total RAM in bytes as reported by MemoryInfo. The result is 0 without an ActivityManager
        // or on failure.
        mi.totalMem
    } catch (t: Throwable) {
        0
    }
}

/**
 * 获取可用内存大小
 */
fun getMemoryAvailSize(): Long {
    val activityManager = getContextGlobal().getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return 0
    val mi = ActivityManager.MemoryInfo()
    return try {
        activityManager.getMemoryInfo(mi)
        // Memory currently available in bytes. The result is 0 without an ActivityManager or on
        // failure.
        mi.availMem
    } catch (t: Throwable) {
        0
    }
}

/**
 * 获取CPU核心数
 */
fun getCpuNumCores(): Int {
    try {
        val dir = File("/sys/devices/system/cpu/")
        // Counts entries named "cpu" followed by digits, so cpufreq and cpuidle are skipped. cpu0
        // to cpu7 give 8. An unreadable directory gives 0.
        val files = dir.listFiles { pathname ->
            Regex("cpu[0-9]+").matches(pathname.name)
        }
        return files?.size ?: 0
    } catch (t: Throwable) {
        return 0
    }
}

private const val ANDROID_ID = "device.android"
private var deviceAndroidId by Preference(ANDROID_ID, "", "preference.system")

/**
 * Android ID
 *
 * 该方法需要隐私授权
 */
fun getAndroidID(): String {
    if (!appPrivacyHasGrant()) {
        log("default", "privacy has not grant")
        return ""
    }
    if (deviceAndroidId.isEmpty()) {
        // A null value or a failed read becomes "".
        var id: String = try {
            Settings.System.getString(getContextGlobal().contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Exception) {
            ""
        }
        // This specific value is dropped and never cached, so later calls query again.
        if (id == "9774d56d682e549c") {
            id = ""
        }
        if (id.isNotEmpty()) {
            deviceAndroidId = id
        }
    }
    return deviceAndroidId
}

private const val OA_ID = "device.oa.id"
private var deviceOaId by Preference(OA_ID, "", "preference.system")

/**
 * 获取OAID, 该方法需要隐私授权
 */
fun getOaId(): String {
    if (!appPrivacyHasGrant()) {
        log("default", "privacy has not grant")
        return ""
    }
    if (deviceOaId.isEmpty()) {
        // Re-reads the same key straight from the "preference.system" store and copies it into the
        // delegate.
        deviceOaId = getPreferences("preference.system").getString("device.oa.id", "") ?: ""
    }
    return deviceOaId
}

/**
 * 获取当前app的渠道
 */
@SuppressLint("PrivateApi")
fun getAppChannel(): String {
    // Calls a static getChannel(Context) by reflection. Any non-String result, including null,
    // gives "".
    val channel = "com.android.channel.ChannelUtil".reflectPublicStaticMethod("getChannel", arrayOf(Context::class.java), arrayOf(getContextGlobal()))
    return if (channel is String) {
        channel
    } else {
        ""
    }
}

/**
 * 获取当前app是否首装
 */
fun isAppFirstInstall(): Boolean {
    return ActivityExt.appFirstInstall
}

/**
 * 获取设备支持的ABI列表，以逗号分隔
 */
fun getSystemABI(): String {
    val abis = Build.SUPPORTED_ABIS
    // Example: "arm64-v8a,armeabi-v7a". The order is whatever Build.SUPPORTED_ABIS lists.
    return abis.joinToString(",")
}

/**
 * 获取应用运行的CPU架构
 */
fun getAppAbi(): String {
    val appInfo = getContextGlobal().applicationInfo
    // primaryCpuAbi is read by reflection, and toString() on a null result gives the text "null".
    return appInfo.reflectPublicField("primaryCpuAbi").toString()
}

/**
 * 获取应用安装包内so库支持的ABI集合
 */
fun getAppAbiSet(): Set<String> {
    val appInfo = getContextGlobal().applicationInfo
    val appAbiInfo = HashSet<String>()
    try {
        // Scans the installed APK's lib/ entries and records which of three ABIs appear. armeabi
        // is checked last because it is a substring of armeabi-v7a. The scan stops once all three
        // are found. On any error the set collected so far is returned.
        ZipFile(appInfo.sourceDir).use {
            val e = it.entries()
            while (e.hasMoreElements()) {
                val entry = e.nextElement()
                val entryName = entry.name
                if (entryName.startsWith("lib/")) {
                    if (entryName.contains("arm64-v8a")) {
                        appAbiInfo.add("arm64-v8a")
                    } else if (entryName.contains("armeabi-v7a")) {
                        appAbiInfo.add("armeabi-v7a")
                    } else if (entryName.contains("armeabi")) {
                        appAbiInfo.add("armeabi")
                    }
                }
                if (appAbiInfo.size == 3) {
                    break
                }
            }
        }
        return appAbiInfo
    } catch (t: Throwable) {
        return appAbiInfo
    }
}

/**
 * 获取APP编译so库名及大小
 */
fun getAppSoInfo(): Map<String, Long> {
    // Maps each file in the native library directory to its size in bytes. A null or unlistable
    // directory gives an empty map.
    val dir = File(getContextGlobal().applicationInfo.nativeLibraryDir ?: return emptyMap())
    return dir.listFiles()?.asSequence()
        ?.distinctBy { it.name }
        ?.map { it.name to it.length() }
        ?.toMap() ?: emptyMap()
}

private val dependenciesInfo = hashMapOf<String, Long>()

private fun initDependenciesInfo() {
}

/**
 * 获取APP依赖的外部包信息
 */
fun getAppDependenciesInfo(): Map<String, Long> {
    // initDependenciesInfo runs whenever the map is empty. The map itself is returned, not a copy.
    if (dependenciesInfo.isEmpty()) {
        initDependenciesInfo()
    }
    return dependenciesInfo
}

/**
 * 获取应用程签名的的SHA1值
 *
 * @param packageName 包名
 */
fun getAppSignaturesSHA1(packageName: String): String {
    return getAppSignaturesHash(packageName, "SHA1")
}

/**
 * 获取应用程序签名的的SHA256值
 *
 * @param packageName 包名
 */
fun getAppSignaturesSHA256(packageName: String): String {
    return getAppSignaturesHash(packageName, "SHA256")
}

/**
 * 获取应用程签名的的MD5值
 *
 * @param packageName 包名
 */
fun getAppSignaturesMD5(packageName: String): String {
    return getAppSignaturesHash(packageName, "MD5")
}

/**
 * 获取应用程序签名的的哈希值
 *
 * @param packageName 包名
 */
private fun getAppSignaturesHash(packageName: String, algorithm: String): String {
    // Hashes only the first signature with the given algorithm name. A null or empty signature
    // array gives "".
    val signaturesArr = getAppSignatures(packageName)
    if (signaturesArr == null || signaturesArr.isEmpty()) {
        return ""
    }
    return SecretUtil.shaEncrypt(signaturesArr[0].toByteArray(), algorithm)
}

/**
 * 获取应用签名
 *
 * @param packageName 包名
 */
@SuppressLint("PackageManagerGetSignatures")
fun getAppSignatures(packageName: String): Array<Signature>? {
    if (packageName.isEmpty()) {
        return null
    }
    try {
        val pm = getContextGlobal().packageManager
        // API 28 and later use SigningInfo. With multiple signers it returns apkContentsSigners.
        // Otherwise it returns signingCertificateHistory, which can hold more than one certificate
        // after key rotation, so index 0 is its first entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES) ?: return null
            val signingInfo = packageInfo.signingInfo
            return if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo.signingCertificateHistory
            }
        }

        // Older versions fall back to the GET_SIGNATURES flag.
        val packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        return packageInfo?.signatures
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return null
}
