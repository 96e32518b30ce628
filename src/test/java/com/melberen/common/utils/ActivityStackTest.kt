/*
 * Follows the activity stack kept by lifecycle callbacks through creation, finishing and
 * destruction. It also covers the double-click guard and the first-install flag. Exit listeners
 * fire only when the alive count reaches zero. A configuration change that recreates the last
 * activity does not count as an exit.
 */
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
        /**
         * isAppFirstInstall stays true for the whole first run, even after the stored flag is
         * written as false.
         */
        assertTrue(isAppFirstInstall())
        assertNull(ActivityExt.getTopActivity())
        val target = Any()
        assertFalse(isFastDoubleClick(target))
        /**
         * Checking the same object again at once counts as a fast double click.
         */
        assertTrue(isFastDoubleClick(target))

        val base = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // creating an activity clears the per-object click timestamps
        assertFalse(isFastDoubleClick(target))
        val sub = Robolectric.buildActivity(SubActivity::class.java).setup()
        val top = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        assertEquals(3, ActivityExt.activityAliveCount)
        assertTrue(isAppFirstInstall())
        /**
         * By now the stored install flag has been written as false.
         */
        assertFalse(getPreferences(PREFERENCE_SETTING).getBoolean("app.install", true))

        assertSame(top.get(), ActivityExt.getTopActivity())
        top.get().finish()
        /**
         * Finishing the top activity makes the one below it the new top.
         */
        assertSame(sub.get(), ActivityExt.getTopActivity())

        ActivityExt.assignActivityExit(FragmentActivity::class.java)
        /**
         * assignActivityExit finishes activities of exactly that class, so the subclass instance
         * is left running.
         */
        assertTrue(base.get().isFinishing)
        assertFalse(sub.get().isFinishing)

        var exits = 0
        ActivityExt.registerAppExitListener { exits++ }
        base.pause().stop().destroy()
        /**
         * Destroying one of three activities leaves others alive, so no exit fires.
         */
        assertEquals(0, exits)

        ActivityExt.finishAllActivity()
        assertTrue(sub.get().isFinishing)
        val cm = getContextGlobal().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        /**
         * By this point the network callback has been unregistered.
         */
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        // the destroys that follow bring the count to zero and run the exit listeners once
        sub.pause().stop().destroy()
        top.pause().stop().destroy()
        assertEquals(0, ActivityExt.activityAliveCount)
        /**
         * The listener registered above fires once, when the last activity is destroyed.
         */
        assertEquals(1, exits)

        // rotating the only activity recreates it: no exit
        val rotated = Robolectric.buildActivity(FragmentActivity::class.java).setup().recreate()
        assertEquals(1, exits)
        rotated.pause().stop().destroy()
        /**
         * Destroying the recreated activity ends the app again, which raises the count to 2.
         */
        assertEquals(2, exits)
    }
}
