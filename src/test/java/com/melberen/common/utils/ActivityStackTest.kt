package com.melberen.common.utils

import android.content.Context
import android.net.ConnectivityManager
import androidx.fragment.app.FragmentActivity
import com.melberen.common.getContextGlobal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test: install registers the lifecycle callbacks on the first test's application only. */
@RunWith(RobolectricTestRunner::class)
class ActivityStackTest {

    class SubActivity : FragmentActivity()

    @Test
    fun activitiesAreTrackedFinishedAndCounted() {
        assertTrue(isAppFirstInstall())
        assertNull(ActivityExt.getTopActivity())
        val target = Any()
        assertFalse(isFastDoubleClick(target))
        assertTrue(isFastDoubleClick(target))

        val base = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // creating an activity clears the per-object click timestamps
        assertFalse(isFastDoubleClick(target))
        val sub = Robolectric.buildActivity(SubActivity::class.java).setup().get()
        val top = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        assertEquals(3, ActivityExt.activityAliveCount)
        assertTrue(isAppFirstInstall())
        assertFalse(getPreferences(PREFERENCE_SETTING).getBoolean("app.install", true))

        assertSame(top, ActivityExt.getTopActivity())
        top.finish()
        assertSame(sub, ActivityExt.getTopActivity())

        ActivityExt.assignActivityExit(FragmentActivity::class.java)
        assertTrue(base.get().isFinishing)
        assertFalse(sub.isFinishing)

        var exits = 0
        ActivityExt.registerAppExitListener { exits++ }
        base.pause().stop().destroy()
        assertEquals(0, exits)

        ActivityExt.finishAllActivity()
        assertTrue(sub.isFinishing)
        assertEquals(0, ActivityExt.activityAliveCount)
        val cm = getContextGlobal().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())

        Robolectric.buildActivity(FragmentActivity::class.java).setup().pause().stop().destroy()
        assertEquals(1, exits)
    }
}
