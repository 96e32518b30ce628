/*
 * Exercises the application-level helpers under Robolectric: creating working directories,
 * building intents to install, open in a market, uninstall and show settings, restarting the
 * process, throttling clicks and driving the soft keyboard. Each intent helper is called on the
 * global application, and the test then pops the next started activity from that application's
 * shadow. The calls and the pops must therefore stay in the same order.
 */
package com.melberen.common.utils

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.melberen.common.exitsProcess
import com.melberen.common.getContextGlobal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** pathsAndIntents reads started activities through the installed (first) application. */
@RunWith(RobolectricTestRunner::class)
class AppIntentTest {

    /**
     * The global context is cast to Application because the shadow that records started activities
     * is taken from the Application.
     */
    private val app = getContextGlobal() as Application

    @Test
    fun pathsAndIntents() {
        // Each helper path must already exist as a directory when first read, and the path itself
        // is the assertion message.
        for (path in listOf(rootPath, getImgCachePath(), getDownloadPath(), getLogPath(), getCrashPath())) {
            assertTrue(path, File(path).isDirectory)
        }
        // The file only has to exist under the download directory; both expected URIs embed its
        // absolute path after the root segment.
        val apk = File(getDownloadPath(), "app.apk").apply { writeText("apk") }
        val started = shadowOf(app)
        // nextStartedActivity removes the intent it returns, so each helper's intent is read
        // exactly once, in call order.
        app.installApk(apk)
        started.nextStartedActivity.let {
            assertEquals("content://com.melberen.common.fileProvider/root$apk", it.data.toString())
            assertEquals("application/vnd.android.package-archive", it.type)
        }
        assertEquals("content://com.melberen.common/root$apk", apk.fileUri().toString())
        app.launchAppDetail("com.app", "com.market")
        started.nextStartedActivity.let {
            assertEquals("market://details?id=com.app", it.dataString)
            assertEquals("com.market", it.`package`)
        }
        app.uninstallApk("com.app")
        assertEquals(Intent.ACTION_DELETE, started.nextStartedActivity.action)
        app.openAppSetting()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.nextStartedActivity.action)

        // With no launcher activity resolvable, restartApp is expected not to exit; exitsProcess
        // reports whether the block tried to end the process.
        assertFalse(exitsProcess { restartApp() })
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Registering a launcher intent that resolves to an activity in this package lets
        // restartApp find something to relaunch.
        shadowOf(app.packageManager).addResolveInfoForIntent(launcher,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = app.packageName; name = "Main" } })
        assertTrue(exitsProcess { restartApp() })
        // Only the clear-task bit is masked out, so other flags on the restart intent do not
        // affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, started.nextStartedActivity.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    @Test
    fun fastClicksAndSoftInput() {
        // The first call records the time and is not fast; a second call 5 ms later falls inside
        // the throttle window.
        assertFalse(isFastDoubleClick())
        Thread.sleep(5)
        assertTrue(isFastDoubleClick())
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val view = View(activity)
        // Throttling is kept per view: the same view twice counts as fast, while a fresh view
        // starts over.
        assertFalse(isFastDoubleClick(view))
        assertTrue(isFastDoubleClick(view))
        assertFalse(isFastDoubleClick(View(activity)))

        val input = EditText(activity)
        activity.setContentView(input)
        val imm = shadowOf(activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        // The activity overload returns a Boolean, expected to be false here, while the EditText
        // overloads change the visibility flag on the input method shadow.
        assertFalse(activity.showSoftInput())
        input.showSoftInput()
        assertTrue(imm.isSoftInputVisible)
        input.hideSoftInput()
        assertFalse(imm.isSoftInputVisible)
        // After the hide call, a toggle is expected to show the keyboard again.
        activity.toggleSoftInput()
        assertTrue(imm.isSoftInputVisible)
    }
}
