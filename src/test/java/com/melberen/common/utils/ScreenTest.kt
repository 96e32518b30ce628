/*
 * Checks the screen helpers on a Robolectric device of 320 by 480 dp at xhdpi, using an activity
 * built afresh for each test. The tests cover unit conversions and screen sizes, and bar colours
 * and immersion flags. They also cover night mode and orientation read from AppCompatDelegate and
 * the shared configuration. Then come view positions, touch hits, snapshots, a timed overlay, and
 * notch detection keyed to the manufacturer and a system property. Layout and animation results
 * appear only after the main looper is idled.
 */
package com.melberen.common.utils

import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.FragmentActivity
import com.melberen.common.getContextGlobal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * xhdpi means a density of 2, so the screen is 640 by 960 px and 10 dp is 20 px.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h480dp-xhdpi")
class ScreenTest {

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    @Test
    fun conversionsAndSizes() {
        val density = getContextGlobal().resources.displayMetrics.density
        assertEquals((10 * density).toInt(), dp2px(10f))
        assertEquals(20, dp2px(activity, 10f))
        assertEquals(10, px2dp(activity, 20f))
        assertEquals(px2dp(20 * density), 20)
        val scaled = activity.resources.displayMetrics.scaledDensity
        // The added 0.5 rounds to nearest: at scaledDensity 2, 10 sp gives 20.5, which toInt
        // truncates to 20.
        assertEquals((10 * scaled + 0.5f).toInt(), sp2px(activity, 10f))
        assertEquals(10, px2sp(activity, 10 * scaled))
        assertEquals(sp2px(10f), (10 * getContextGlobal().resources.displayMetrics.scaledDensity + 0.5f).toInt())
        assertEquals(10, px2sp(sp2px(10f).toFloat()))

        assertEquals(640, getScreenWidth(activity))
        assertEquals(getScreenRealWidth(), getScreenWidth())
        val status = getStatusHeight(activity)
        assertTrue(status > 0)
        // getScreenHeight is expected to leave out the status bar, giving 960 minus its height.
        assertEquals(960 - status, getScreenHeight(activity))
        assertEquals(getScreenRealHeight() - getStatusHeight(), getScreenHeight())
        assertTrue(getNavigationBarHeight(activity) >= 0 && getNavigationBarHeight() >= 0)
        assertFalse(isNavBarVisible())
        // getScreenInch must already be rounded to one decimal, since formatting it again changes
        // nothing.
        assertEquals(getScreenInch(), getScreenInch().format(1), 0.0)
        assertTrue(getScreenInch() > 0)

        assertEquals(0, getScreenRotation(activity))
        shadowOf(activity.windowManager.defaultDisplay).setRotation(Surface.ROTATION_90)
        // The result is in degrees, so ROTATION_90 reads as 90.
        assertEquals(90, getScreenRotation(activity))
    }

    @Test
    fun barsAndImmersion() {
        assertTrue(isStatusBarVisible(activity))
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        assertFalse(isStatusBarVisible(activity))
        setNavBarColor(activity.window, Color.RED)
        setStatusBarColor(activity.window, Color.BLUE)
        assertEquals(Color.RED, activity.window.navigationBarColor)
        assertEquals(Color.BLUE, activity.window.statusBarColor)

        val offset = View(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(offset, ViewGroup.MarginLayoutParams(10, 10)) })
        // This is called twice on purpose: the margin must equal one status-bar height, not two.
        activity.setImmersionStatusBar(true, needOffsetView = offset)
        activity.setImmersionStatusBar(true, needOffsetView = offset)
        assertEquals(getStatusHeight(), (offset.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
        val flags = activity.window.decorView.systemUiVisibility
        val wanted = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        assertEquals(wanted, flags and wanted)
        assertTrue((activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)).fitsSystemWindows)
        // Only the status bar turns transparent; the red navigation colour set above stays.
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        assertEquals(Color.RED, activity.window.navigationBarColor)

        // Hiding both bars adds the fullscreen, hide-navigation and sticky-immersive flags, and it
        // makes the navigation colour transparent too.
        activity.window.setBarImmersion(statusBarHide = true, navBarHide = true, darkText = false)
        val hidden = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        assertEquals(hidden, activity.window.decorView.systemUiVisibility and hidden)
        assertEquals(Color.TRANSPARENT, activity.window.navigationBarColor)
    }

    @Test
    fun modesAndOrientation() {
        val configuration = getContextGlobal().resources.configuration
        // An explicit night mode wins over the configuration; only MODE_NIGHT_FOLLOW_SYSTEM lets
        // uiMode decide.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        assertTrue(isDarkMode())
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        assertFalse(isDarkMode())
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        configuration.uiMode = Configuration.UI_MODE_NIGHT_YES
        assertTrue(isDarkMode() && isDarkModeOnSystem())
        configuration.uiMode = Configuration.UI_MODE_NIGHT_NO
        assertFalse(isDarkMode())

        configuration.orientation = Configuration.ORIENTATION_LANDSCAPE
        assertTrue(isLandscape() && !isPortrait())
        configuration.orientation = Configuration.ORIENTATION_PORTRAIT
        assertTrue(isPortrait() && !isLandscape())
    }

    @Test
    fun viewsSnapshotsAndTouches() {
        val view = View(activity)
        activity.setContentView(FrameLayout(activity).apply {
            addView(view, FrameLayout.LayoutParams(50, 40).apply { leftMargin = 30; topMargin = 20 })
        })
        // Runs the pending layout so the view has real on-screen coordinates.
        shadowOf(Looper.getMainLooper()).idle()
        val origin = IntArray(2).also { (view.parent as View).getLocationOnScreen(it) }
        // The view sits at its margins, 30 and 20 px, from its parent's on-screen corner.
        assertEquals(origin[0] + 30, getViewX(view))
        assertEquals(origin[1] + 20, getViewY(view))
        fun touch(x: Int, y: Int) = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(), 0)
        // An offset of 10,10 falls inside the 50 by 40 view; an offset of 60 along x lies past its
        // width.
        assertTrue(inRangeOfView(view, touch(getViewX(view) + 10, getViewY(view) + 10)))
        assertFalse(inRangeOfView(view, touch(getViewX(view) + 60, getViewY(view))))
        view.visibility = View.GONE
        // A gone view takes no touches, even where it would lie.
        assertFalse(inRangeOfView(view, touch(getViewX(view) + 10, getViewY(view) + 10)))
        assertFalse(inRangeOfView(null, touch(0, 0)))

        setViewGray(view)
        assertEquals(View.LAYER_TYPE_HARDWARE, view.layerType)

        val metrics = activity.resources.displayMetrics
        val shot = snapShot(activity)
        assertEquals(metrics.widthPixels, shot.width)
        // By default the snapshot leaves out the status bar; passing true keeps the full height.
        assertEquals(metrics.heightPixels - getStatusHeight(), shot.height)
        assertEquals(metrics.heightPixels, snapShot(activity, true).height)

        val decor = activity.window.decorView as ViewGroup
        val children = decor.childCount
        // The overlay is one added decor child. It is gone once 400 ms have passed, more than the
        // 300 ms given.
        activity.showScreenAnimation(300)
        assertEquals(children + 1, decor.childCount)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(children, decor.childCount)
    }

    @Test
    fun notchFollowsTheBrand() {
        // an answer read before the decor view is attached is not kept
        assertFalse(hasNotch(Robolectric.buildActivity(FragmentActivity::class.java).create().get()))
        // Sets the manufacturer name and notch property that hasNotch is expected to read.
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Xiaomi")
        ShadowSystemProperties.override("ro.miui.notch", "1")
        assertTrue(hasNotch(activity))
        // The notch height is expected to match the status bar height.
        assertEquals(getStatusHeight(activity), getNotchHeight(activity))
    }
}
