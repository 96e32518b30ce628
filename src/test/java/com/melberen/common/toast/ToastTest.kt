/*
 * Checks the toast helpers. Each new toast cancels the one before, and null text shows nothing.
 * String resources and durations are honored. Centered toasts are suppressed while the app is in
 * the background. The context extensions still show a toast when the receiver is null.
 */
package com.melberen.common.toast

import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.melberen.common.utils.ToastUtil
import com.melberen.common.utils.appBackground
import com.melberen.common.utils.showToast
import com.melberen.common.utils.showToastLong
import com.melberen.common.utils.startActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToastTest {

    @Test
    fun toastsReplaceTheLastOne() {
        ToastUtil.toast("a")
        val first = ShadowToast.getLatestToast()
        assertEquals(Toast.LENGTH_SHORT, first.duration)
        ToastUtil.longToast("b")
        val second = ShadowToast.getLatestToast()
        // Showing a new toast cancels the one still held.
        assertTrue(shadowOf(first).isCancelled)
        assertEquals("b", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, second.duration)

        ToastUtil.toast(null as CharSequence?)
        // Null text shows no toast, so the count stays at two and the last toast is not cancelled.
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(shadowOf(second).isCancelled)

        ToastUtil.toast(android.R.string.ok)
        // A resource id is resolved to its text before being shown.
        assertEquals("OK", ShadowToast.getTextOfLatestToast())
        ToastUtil.longToast(android.R.string.cancel)
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        ToastUtil.cancel()
        // cancel acts on the last toast shown.
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled)
    }

    @Test
    fun centerToastsShowInTheForegroundOnly() {
        appBackground = true
        ToastUtil.toastCenter("hidden")
        // While appBackground is true, toastCenter shows nothing at all.
        assertEquals(0, ShadowToast.shownToastCount())

        appBackground = false
        ToastUtil.toastCenter("centre", true)
        val toast = ShadowToast.getLatestToast()
        assertEquals("centre", (toast.view as TextView).text)
        // The centered toast uses its own TextView, whose id is android.R.id.message.
        assertEquals(android.R.id.message, toast.view!!.id)
        assertEquals(Gravity.CENTER, toast.gravity)
        // The true argument selects the long duration; leaving it out gives the short one.
        assertEquals(Toast.LENGTH_LONG, toast.duration)
        ToastUtil.toastCenter(android.R.string.ok)
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
    }

    @Test
    fun contextToastsAndStartActivity() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        null.showToast("from app")
        // A null receiver still shows the toast.
        assertEquals("from app", ShadowToast.getTextOfLatestToast())
        activity.showToastLong("long")
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        activity.showToast("short")
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)

        val app = RuntimeEnvironment.getApplication()
        app.startActivity<FragmentActivity>()
        // The typed startActivity builds an Intent for that class. Started from the Application,
        // the intent is recorded by the shadow.
        assertEquals(FragmentActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
