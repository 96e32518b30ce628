/*
 * Checks that the background flag changes once for each real change and that the font mode reaches
 * both the global metrics and activities created later. Background state is driven by the activity
 * lifecycle and by trimMemory, so the order of lifecycle moves and trim levels decides the
 * recorded list.
 */
package com.melberen.common.utils

import android.content.ComponentCallbacks2
import androidx.fragment.app.FragmentActivity
import com.melberen.common.getContextGlobal
import com.melberen.common.listener.Callback
import com.melberen.common.model.FontType
import com.melberen.common.setAppFontMode
import com.melberen.common.trimMemory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** One test: install registers the lifecycle callbacks on the first test's application only. */
@RunWith(RobolectricTestRunner::class)
class AppStateTest {

    @Test
    fun backgroundFlipsOncePerChangeAndFontScaleReachesNewActivities() {
        // With no started activity yet, the app counts as being in the background.
        assertTrue(appBackground)
        val changes = mutableListOf<Boolean>()
        val listener = Callback<Boolean> { changes.add(it) }
        registerBackgroundListener(listener)
        // Registering the same listener twice must not double the notifications, because the
        // expected list has one entry per change.
        registerBackgroundListener(listener)

        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        controller.pause().stop()
        // Trace: setup brings the app to the foreground (false), stop plus the UI_HIDDEN trim give
        // one true, restarting gives false, RUNNING_LOW changes nothing, and the next UI_HIDDEN
        // gives true.
        trimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        controller.start().resume()
        trimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        trimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        assertEquals(listOf(false, true, false, true), changes)
        unregisterBackgroundListener(listener)
        controller.pause().resume()
        // After unregistering, further lifecycle moves add nothing to the list.
        assertEquals(4, changes.size)

        val metrics = getContextGlobal().resources.displayMetrics
        setAppFontMode(FontType.SMALL)
        // SMALL is expected to leave scaledDensity equal to density.
        assertEquals(metrics.density, metrics.scaledDensity, 0.001f)
        setAppFontMode(FontType.LARGE)
        // scaledDensity is reset to 1, so the 1.3 factor seen on the new activity can only come
        // from the LARGE mode being applied when the activity is created.
        metrics.scaledDensity = 1f
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).create().get()
        val activityMetrics = activity.resources.displayMetrics
        assertEquals(activityMetrics.density * 1.3f, activityMetrics.scaledDensity, 0.001f)
    }
}
