/*
 * Converts between dp, sp and pixels, measures the display, the status bar and the navigation bar,
 * and applies immersive system UI flags and bar colours to a window. Most measurements have an
 * overload without a Context that forwards to getContextGlobal(), so those results come from that
 * context's resources rather than from a particular activity. getScreenHeight and isNavBarVisible
 * compare the display's logical size with its real size and match the gap against bar heights to
 * work out which bars take space. Notch detection keeps its answer and its height in two
 * file-level vars: getNotchHeight calls hasNotch first and then reuses its own cached height. The
 * remaining helpers snapshot or fade the decor view, grey out a view and hit-test a touch.
 */
package com.melberen.common.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatDelegate
import com.melberen.common.getContextGlobal

/**
 * View tag key under which setBarImmersion records that a view has already received the status bar
 * top margin.
 */
private const val TAG_STATUS_BAR_OFFSET_INDEX = -10

/** 尺寸扩展 */
/**************************************************/
/**
 * dp2px
 */
fun dp2px(context: Context, dpVal: Float): Int = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP, dpVal, context.resources.displayMetrics).toInt()

/**
 * dp2px
 */
fun dp2px(dpVal: Float): Int {
    // Adding 0.5 before truncating rounds positive values to the nearest pixel, e.g. 10dp at
    // density 2.75 gives 27.5 + 0.5 = 28. The Context overload above truncates applyDimension's
    // result, so it gives 27 for the same input.
    val scale = getContextGlobal().resources.displayMetrics.density
    return (dpVal * scale + 0.5f).toInt()
}

/**
 * sp2px
 */
fun sp2px(context: Context, spVal: Float): Int = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_SP, spVal, context.resources.displayMetrics).toInt()

/**
 * sp2px
 */
fun sp2px(spVal: Float): Int {
    // scaledDensity includes the user's font scale, so the result changes with the font size
    // setting, e.g. 14sp at 3.0 gives 42.5, which truncates to 42.
    val fontScale = getContextGlobal().resources.displayMetrics.scaledDensity
    return (spVal * fontScale + 0.5f).toInt()
}

/**
 * px2dp
 */
fun px2dp(context: Context, pxVal: Float): Int = (pxVal / context.resources.displayMetrics.density + 0.5f).toInt()

/**
 * px2dp
 */
fun px2dp(pxVal: Float): Int {
    val scale = getContextGlobal().resources.displayMetrics.density
    // This is the inverse of dp2px, rounded the same way, e.g. 100px at density 3 gives 33.33 +
    // 0.5, which truncates to 33.
    return (pxVal / scale + 0.5f).toInt()
}

/**
 * px2sp
 */
fun px2sp(context: Context, pxVal: Float): Int = (pxVal / context.resources.displayMetrics.scaledDensity + 0.5f).toInt()

/**
 * px2sp
 */
fun px2sp(pxVal: Float): Int {
    val fontScale = getContextGlobal().resources.displayMetrics.scaledDensity
    // This is the inverse of sp2px and depends on the current font scale.
    return (pxVal / fontScale + 0.5f).toInt()
}

/**************************************************/

fun getScreenWidth(): Int {
    return getScreenWidth(getContextGlobal())
}

/**
 * getSize reports the area available to the app, which can leave out system decorations such as
 * the navigation bar, so it may be smaller than getScreenRealWidth.
 */
fun getScreenWidth(context: Context): Int {
    val size = Point()
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    wm.defaultDisplay.getSize(size)
    return size.x
}

/**
 * 获取屏幕的实际尺寸
 * 屏幕可能显示内容的最大范围，逻辑显示模拟再加上导航栏的尺寸
 */
fun getScreenRealWidth(): Int {
    val point = Point()
    val wm = getContextGlobal().getSystemService(Context.WINDOW_SERVICE) as WindowManager
    // getRealSize reports the full physical display, including areas taken by system bars.
    wm.defaultDisplay.getRealSize(point)
    return point.x
}

fun getScreenHeight(): Int {
    return getScreenHeight(getContextGlobal())
}

/**
 * 屏幕显示的高度是去掉状态栏的高度
 *
 * 但是在某些设备上，全面屏手机，虚拟导航栏可以隐藏bar，
 * 所以还需结合虚拟导航栏高度判断
 *
 * @param context Context
 * @return Int
 */
fun getScreenHeight(context: Context): Int {
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val dpy = wm.defaultDisplay

    val screenPoint = Point()
    dpy.getSize(screenPoint)

    val screenHeight = screenPoint.y

    val screenRealPoint = Point()
    dpy.getRealSize(screenRealPoint)

    val realHeight = screenRealPoint.y
    val statusBarHeight = getStatusHeight(context)

    // Example with status bar 80: if logical and real heights are both 2400, the status bar is
    // subtracted, giving 2320. For real 2400 and logical 2320, the gap equals the status bar, so
    // 2320 is returned. For real 2400, logical 2274 and navigation bar 126, the third branch gives
    // 2400 - 126 - 80 = 2194.
    when {
        screenHeight == realHeight -> {
            return screenHeight - statusBarHeight
        }
        realHeight - screenHeight == statusBarHeight -> {
            return screenHeight
        }
        else -> {
            val virtualNavigationBar = getNavigationBarHeight(context)
            val hasVirtual = virtualNavigationBar > 0
            return if (hasVirtual && (realHeight - virtualNavigationBar == screenHeight)) {
                realHeight - virtualNavigationBar - statusBarHeight
            } else {
                screenHeight
            }
        }
    }
}

/**
 * 获取屏幕的实际高度
 * @return int
 */
fun getScreenRealHeight(): Int {
    val point = Point()
    val wm = getContextGlobal().getSystemService(Context.WINDOW_SERVICE) as WindowManager
    wm.defaultDisplay.getRealSize(point)
    return point.y
}

/************************* status bar ***********************/
fun isStatusBarVisible(activity: Activity) = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN == 0

fun getStatusHeight(): Int {
    return getStatusHeight(getContextGlobal())
}

fun getStatusHeight(context: Context): Int {
    var statusHeight = 0
    // getIdentifier returns 0 when the framework has no such dimen, and the height then stays 0.
    // The value comes from a resource, not from current insets, so it is returned even while the
    // bar is hidden.
    val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
    if (resourceId > 0) {
        statusHeight = context.resources.getDimensionPixelSize(resourceId)
    }
    return statusHeight
}
/************************* status bar ***********************/

/************************* navigation bar ***********************/
fun getNavigationBarHeight(): Int {
    return getNavigationBarHeight(getContextGlobal())
}

fun getNavigationBarHeight(context: Context): Int {
    var navigationBarHeight = 0
    val resource = context.resources
    // Any Throwable from the lookup is swallowed, and the height found so far is returned, which
    // is 0 if nothing was read.
    return try {
        val resourceId = resource.getIdentifier("navigation_bar_height", "dimen", "android")
        if (resourceId > 0) {
            navigationBarHeight = resource.getDimensionPixelSize(resourceId)
        }
        navigationBarHeight
    } catch (e: Throwable) {
        navigationBarHeight
    }
}

/**
 * 这里只判断屏幕实际尺寸是否能容纳的下去掉状态导航栏的尺寸，但是像异形屏，如有挖孔等
 * 就不适合了
 */
fun isNavBarVisible(): Boolean {
    val dpy = (getContextGlobal().getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
    val screenRealPoint = Point()
    val screenPoint = Point()

    dpy.getSize(screenPoint)
    dpy.getRealSize(screenRealPoint)

    // In portrait, no gap or a gap equal to the status bar height means no navigation bar takes
    // space. In landscape, any difference in width is taken as a visible bar.
    return if (isPortrait()) {
        when {
            screenPoint.y == screenRealPoint.y -> false
            screenRealPoint.y - screenPoint.y == getStatusHeight() -> false
            else -> true
        }
    } else {
        screenRealPoint.x != screenPoint.x
    }
}

/*
 * 设置导航栏颜色
 */
fun setNavBarColor(window: Window?, @ColorInt color: Int) {
    window?.run {
        // navigationBarColor is only drawn when the translucent flag is cleared and
        // DRAWS_SYSTEM_BAR_BACKGROUNDS is set. A null window makes the call do nothing.
        clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        navigationBarColor = color
    }
}

/*
 * 设置状态栏颜色
 */
fun setStatusBarColor(window: Window?, @ColorInt color: Int) {
    // The same flag order as setNavBarColor is needed for statusBarColor to take effect.
    window?.run {
        clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        statusBarColor = color
    }
}
/************************* navigation bar ***********************/

/**************************************************************
 *
 * get the screen snap shot
 *
 **************************************************************/
/**
 * statusBarEnable 是否包含状态栏截图或视屏截图
 */
fun snapShot(
    activity: Activity,
    statusBarEnable: Boolean = false)
        : Bitmap {
    val decorView = activity.window.decorView
    val screenBitmap = decorView.getCacheBitmap()

    val dm = DisplayMetrics()
    // getMetrics gives the app display size, so the crop covers that area only.
    // Bitmap.createBitmap throws IllegalArgumentException if the source bitmap is smaller than
    // this rectangle.
    activity.windowManager.defaultDisplay.getMetrics(dm)
    /**
     * 获取屏幕宽和高
     */
    return when (statusBarEnable) {
        true -> Bitmap.createBitmap(
            screenBitmap,
            0,
            0,
            dm.widthPixels,
            dm.heightPixels)
        else -> {
            // Skips the top statusBarHeight rows and keeps the bottom edge, e.g. height 2274 with
            // status 80 copies rows 80 to 2273, 2194 rows in all.
            val statusBarHeight = getStatusHeight(getContextGlobal())
            Bitmap.createBitmap(
                screenBitmap,
                0,
                statusBarHeight,
                dm.widthPixels,
                dm.heightPixels - statusBarHeight)
        }
    }
}

/**
 * Covers the window with a full-size view showing a bitmap of the decor view, fades its alpha from
 * 1 to 0 over duration milliseconds, and then removes it. Nothing happens if the decor view is not
 * a ViewGroup.
 */
fun Activity.showScreenAnimation(duration: Long) {
    val decorView = window.decorView
    if (decorView is ViewGroup) {
        val animationView = View(this)
        animationView.background = BitmapDrawable(resources, decorView.getCacheBitmap())
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        decorView.addView(animationView, params)
        ObjectAnimator.ofFloat(animationView, "alpha", 1f, 0f).apply {
            this.duration = duration
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    // Removing the view here also runs when the animator is cancelled, because
                    // cancel ends with onAnimationEnd, so the overlay does not stay on screen.
                    decorView.removeView(animationView)
                }
            })
            start()
        }
    }
}

/************************************************************
 * android 沉浸式设置
 ***********************************************************/
@JvmOverloads
fun Activity.setImmersionStatusBar(
    fitsSystemWindows: Boolean = false,
    darkText: Boolean = true,
    needOffsetView: View? = null)
{
    // statusBarHide false and navBarHide null mean neither bar is hidden and the navigation bar
    // colour is left alone. Only the status bar turns transparent, with content laid out behind
    // it.
    window?.setBarImmersion(false, null, darkText, fitsSystemWindows, needOffsetView)
}


fun Window.setBarImmersion(
    statusBarHide: Boolean = false,
    navBarHide: Boolean? = null,//非null时导航栏才会处理隐藏
    darkText: Boolean = true,
    fitsSystemWindows: Boolean = false,//是否给内容根布局设置fitsSystemWindows
    needOffsetView: View? = null)//view的子类需要添加状态栏高度为topMargin
{
    // Only the first child of android.R.id.content is marked, and only when it is a ViewGroup, so
    // that it takes the system bar insets as padding.
    if (fitsSystemWindows) {
        val decorContent = findViewById<ViewGroup>(android.R.id.content)
        if (decorContent.childCount > 0) {
            val view = decorContent.getChildAt(0)
            if (view is ViewGroup) {
                view.fitsSystemWindows = true
            }
        }
    }

    //View needOffsetView
    if (needOffsetView != null) {
        // A view already marked keeps its margin; the system UI flags and bar colours below are
        // still set.
        val handledOffset = needOffsetView.getTag(TAG_STATUS_BAR_OFFSET_INDEX)
        // The tag makes repeated calls add the margin only once, e.g. topMargin 16 with status 80
        // becomes 96 and stays 96. layoutParams must be MarginLayoutParams, or the cast throws.
        if (handledOffset == null || !(handledOffset as Boolean)) {
            val mlp = needOffsetView.layoutParams as ViewGroup.MarginLayoutParams
            mlp.setMargins(mlp.leftMargin, mlp.topMargin + getStatusHeight(), mlp.rightMargin, mlp.bottomMargin)
            needOffsetView.setTag(TAG_STATUS_BAR_OFFSET_INDEX, true)
        }
    }

    // Starting from the current flags keeps flags set elsewhere. LAYOUT_STABLE with
    // LAYOUT_FULLSCREEN lets content draw under the status bar without relayout when bars show or
    // hide.
    var flag: Int = decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

    if (darkText) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23, so below that darkText has no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = flag or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    //处理导航栏

    if (navBarHide != null) {
        // false lays content out behind a visible navigation bar, and true also hides the bar.
        flag = flag or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        if (navBarHide) {
            flag = flag or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }

    //处理状态栏
    if (statusBarHide) {
        // From API 28 the cutout mode lets content extend into the short-edge cutout and
        // FULLSCREEN hides the status bar. Earlier versions get only LOW_PROFILE, which dims
        // rather than hides. Reassigning attributes makes the window apply the change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            attributes = attributes.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            flag = flag or View.SYSTEM_UI_FLAG_FULLSCREEN
        } else {
            flag = flag or View.SYSTEM_UI_FLAG_LOW_PROFILE
        }
    }

    // With STICKY, a swipe shows the hidden bars briefly and they hide again without clearing the
    // flags.
    if (statusBarHide || (navBarHide != null && navBarHide)) {
        //需要隐藏任意一个处理粘性沉浸
        flag = flag or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    //最后设置flag
    decorView.systemUiVisibility = flag

    // The status bar colour is always cleared to transparent. The navigation bar colour changes
    // only when navBarHide is non-null.
    setStatusBarColor(this, Color.TRANSPARENT)

    if (navBarHide != null) {
        setNavBarColor(this, Color.TRANSPARENT)
    }
}
/************************************************************
 * android 沉浸式设置
 ***********************************************************/

/************************************************************
 * get screen property
 ***********************************************************/
fun isDarkMode(): Boolean {
    // Explicit YES or NO answers directly. The system-dependent modes read the current
    // configuration, and any other value counts as light.
    val mode = AppCompatDelegate.getDefaultNightMode()
    return when (mode) {
        AppCompatDelegate.MODE_NIGHT_NO -> false
        AppCompatDelegate.MODE_NIGHT_YES -> true
        AppCompatDelegate.MODE_NIGHT_UNSPECIFIED,
        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
        AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY -> isDarkModeOnSystem()
        else -> false
    }
}

fun isDarkModeOnSystem(): Boolean {
    // Masking keeps only the night bits of uiMode. UNDEFINED and any unknown value count as not
    // dark.
    val mode = getContextGlobal().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    return when (mode) {
        Configuration.UI_MODE_NIGHT_UNDEFINED -> false
        Configuration.UI_MODE_NIGHT_YES -> true
        Configuration.UI_MODE_NIGHT_NO ->false
        else -> false
    }
}

/**
 * 判断是否竖屏
 * @return true 竖屏
 */
fun isPortrait(): Boolean {
    // Uses the configuration of the global context, so an undefined orientation makes both
    // isPortrait and isLandscape false.
    return getContextGlobal().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
}

/**
 * 判断是否横屏
 * @return true 横屏
 */
fun isLandscape(): Boolean {
    return getContextGlobal().resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}

/**
 * 获取屏幕尺寸，将长和宽求平方根
 * @return 单位 英寸
 */
fun getScreenInch(): Double {
    // Real metrics include the bar areas. Each side is pixels divided by dpi, e.g. 1080/400 = 2.7
    // and 2400/400 = 6 give sqrt(7.29 + 36) ≈ 6.58, which is then passed to format(1).
    val dm = DisplayMetrics()
    val windowManager = getContextGlobal().getSystemService(Context.WINDOW_SERVICE) as WindowManager
    windowManager.defaultDisplay.getRealMetrics(dm)
    val x: Float = dm.widthPixels / dm.xdpi
    val y: Float = dm.heightPixels / dm.ydpi
    val screenInches = Math.sqrt((y * y + x * x).toDouble())
    return screenInches.format(1)
}

fun getScreenRotation(activity: Activity): Int {
    // Converts Surface rotation constants to degrees, with ROTATION_0 and anything unexpected
    // giving 0.
    return when (activity.windowManager.defaultDisplay.rotation) {
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
    }
}

/**
 * get screen position
 */
fun getViewX(view: View): Int {
    // getLocationOnScreen writes the view's top-left corner into index 0 for x and index 1 for y,
    // in screen coordinates.
    val local = IntArray(2)
    view.getLocationOnScreen(local)
    return local[0]
}

fun getViewY(view: View): Int {
    val local = IntArray(2)
    view.getLocationOnScreen(local)
    return local[1]
}

/**************************************************************
 * notch and its handle. such as setting margin or padding
 **************************************************************/
private var notchHeight: Int = -1

/**
 * Returns an empty string when the id cannot be resolved.
 */
private fun getResNameById(id: Int): String {
    return try {
        getContextGlobal().resources.getResourceEntryName(id)
    }catch (e: Exception) {
        ""
    }
}

/**
 * get notch top height of fullscreen
 */
fun getNotchHeight(activity: Activity): Int {
    // -1 means no notch, which is distinct from 0, because the cutout fallback can return 0 when
    // it finds no inset.
    if (!hasNotch(activity)) {
        return -1
    }
    // Once computed, the height is kept for the life of the process.
    if (notchHeight != -1) {
        return notchHeight
    }
    // The first vendor check that matches decides the source. The else branch reads the top safe
    // inset of the display cutout.
    notchHeight = when {
        isXiaomi() -> {
            getStatusHeight(activity)
        }
        isHuawei() -> {
            getNotchSizeByHuaWei(activity)
        }
        isViVo() -> {
            dp2px(activity, 32f)
        }
        isOppo() -> {
            80
        }
        else -> {
            getNotchSizeByAndroidP(activity)
        }
    }
    return notchHeight
}

private fun getNotchSizeByAndroidP(activity: Activity): Int {
    var notchSize = 0
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Below API 28, or when the window, insets or cutout are null (for example before attach),
        // the size stays 0.
        activity.window?.decorView?.rootWindowInsets?.displayCutout?.apply {
            notchSize = safeInsetTop
        }
    }
    return notchSize
}

private fun getNotchSizeByHuaWei(activity: Activity): Int {
    var notchSize = 0
    try {
        val cl = getContextGlobal().classLoader
        val hwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil")
        val getNotchSize = hwNotchSizeUtil.getMethod("getNotchSize")
        // The method is invoked without an instance, and element 1 of the returned array is used
        // as the height. Any exception, including a missing class, falls back to the cutout inset.
        val ret = getNotchSize.invoke(hwNotchSizeUtil) as IntArray
        notchSize = ret[1]
    } catch (e: Exception) {
        notchSize = getNotchSizeByAndroidP(activity)
    }
    return notchSize
}

/**
 * -1 means not yet checked, 1 means notch and 0 means none. The first answer is kept for the whole
 * process, unless it is "none" read before the decor view had window insets.
 */
private var hasNotch = -1

fun hasNotch(activity: Activity): Boolean {
    if (hasNotch == -1) {
        // Vendor checks are tried in this order, and only the first matching one runs.
        hasNotch = if ( when {
            isXiaomi() -> {
                hasNotchByXiaoMi()
            }
            isHuawei() -> {
                hasNotchByHuawei()
            }
            isOppo() -> {
                hasNotchByOPPO()
            }
            isViVo() -> {
                hasNotchByViVo()
            }
            isSamsung() -> {
                hasNotchBySamsung()
            }
            else -> {
                hasNotchByOther(activity)
            }
        } ) 1 else 0
        if (hasNotch == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            activity.window?.peekDecorView()?.rootWindowInsets == null
        ) {
            hasNotch = -1
            return false
        }
    }
    return hasNotch != 0
}

private fun hasNotchByXiaoMi(): Boolean {
    // Only a property value of exactly "1" counts. null or any other value means no notch.
    return "1" == sysProperty("ro.miui.notch")
}

private fun hasNotchByHuawei(): Boolean {
    var res = false
    try {
        val cl = getContextGlobal().classLoader
        val hwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil")

        val hasNotchInScreen = hwNotchSizeUtil.getMethod("hasNotchInScreen")
        // Any reflection failure leaves the result false, because the catch is empty.
        res = hasNotchInScreen.invoke(hwNotchSizeUtil) as Boolean
    } catch (e: Exception) {
    }
    return res
}

private fun hasNotchByOPPO(): Boolean {
    // Asks the package manager for a system feature flag, and its absence means no notch.
    return getContextGlobal().packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism")
}

@SuppressLint("PrivateApi")
private fun hasNotchByViVo(): Boolean {
    var notchAtVivo = false
    try {
        val cl = getContextGlobal().classLoader
        val ftFeature = cl.loadClass("android.util.FtFeature")
        val isFeatureSupport = ftFeature.getMethod(
                "isFeatureSupport",
                Int::class.javaPrimitiveType
        )
        // Exceptions are printed, and the result stays false.
        notchAtVivo = isFeatureSupport.invoke(ftFeature, Integer.valueOf(0X00000020)) as Boolean
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return notchAtVivo
}

private fun hasNotchBySamsung(): Boolean {
    var res: String? = null
    try {
        val resources = getContextGlobal().resources
        // A notch is reported only when the framework string exists and is non-empty. A missing id
        // or an exception leaves null, which gives false.
        val resourceId = resources.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android")
        if (resourceId > 0){
            res = resources.getString(resourceId)
        }
    } catch (e: Exception) {
    }
    return when (res){
        null -> false
        else ->  !TextUtils.isEmpty(res)
    }
}


private fun hasNotchByOther(activity: Activity): Boolean  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Any non-null cutout counts as a notch. Before the view is attached the insets are null,
        // so the answer is false, and hasNotch does not keep it.
        activity.window?.decorView?.rootWindowInsets?.displayCutout?.let {
            return true
        }
    }
    return false
}
/**************************************************************
 * notch and its handle. such as setting margin or padding
 **************************************************************/

/**************************************************************
 * extend for something need imp
 **************************************************************/
fun setViewGray(view: View) {
    val paint = Paint()
    val cm = ColorMatrix()

    // Saturation 0 turns every colour to grey. Applying the filter through a hardware layer paint
    // greys the view and all its children when the layer is composited.
    cm.setSaturation(0f)

    val f = ColorMatrixColorFilter(cm)
    paint.colorFilter = f
    view.setLayerType(View.LAYER_TYPE_HARDWARE, paint)
}

/**
 * 判断点按在view范围内
 *
 * @param view   view
 * @param ev     MotionEvent 点按移动事件
 * @return  true 范围内，false 范围外
 */
fun inRangeOfView(
        view: View?,
        ev: MotionEvent)
        : Boolean {
    view?.let {
        // A view that is not shown, or a null view as handled below, never counts as hit.
        if (!it.isShown) return false

        val location = IntArray(2)
        it.getLocationOnScreen(location)
        val x = location[0]
        // rawX and rawY are screen coordinates, so they match getLocationOnScreen. Edges are
        // inclusive, e.g. x 100 and width 50 accept rawX from 100 to 150.
        val y = location[1]
        //点按点在view的左右范围内
        return !(ev.rawX < x || ev.rawX > x + it.width
                //点按点在view的上下范围内
                || ev.rawY < y || ev.rawY > y + it.height)
    }

    return false
}
