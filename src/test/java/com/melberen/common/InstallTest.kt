/*
 * Checks that the library was fully started before the test body runs, since the test makes no
 * install call itself. It covers the global context, the default crash handler, activity tracking,
 * font scaling and network monitoring.
 */
package com.melberen.common

import android.net.ConnectivityManager
import androidx.fragment.app.FragmentActivity
import com.melberen.common.exception.CrashException
import com.melberen.common.model.FontType
import com.melberen.common.utils.ActivityExt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallTest {

    @Test
    fun installStartsEveryPart() {
        val app = RuntimeEnvironment.getApplication()
        assertSame(app, getContextGlobal())
        // CrashException is itself the handler object, so the test compares identity rather than
        // type.
        assertSame(CrashException, Thread.getDefaultUncaughtExceptionHandler())

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The count and the top activity show that the lifecycle callbacks saw this activity being
        // created.
        assertEquals(1, ActivityExt.activityAliveCount)
        assertSame(activity, ActivityExt.getTopActivity())

        setAppFontMode(FontType.LARGE)
        val metrics = app.resources.displayMetrics
        // LARGE scales the text density to 1.3 times the display density. The tolerance absorbs
        // float rounding.
        assertEquals(metrics.density * 1.3f, metrics.scaledDensity, 0.001f)

        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Exactly one callback shows that the network monitor registered once.
        assertEquals(1, shadowOf(cm).networkCallbacks.size)
    }
}
