/*
 * Covers the general extension helpers: main-thread and background posting, wrappers that swallow
 * failures, number formatting, one-shot layout callbacks, the Preference delegate with the typed
 * app settings, and the reflection accessors. All delegated properties share one preferences file,
 * so getPreferences reads them back and clearPref wipes them together. Posted work runs when the
 * Robolectric main looper is idled, not after real waiting.
 */
package com.melberen.common.utils

import android.content.Intent
import android.os.Looper
import android.view.View
import com.melberen.common.delegate.Preference
import com.melberen.common.getContextGlobal
import com.melberen.common.model.EnvironmentType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ExtendsTest {

    /**
     * Each delegate gives a key, a default and a file; the default is returned until a value is
     * stored.
     */
    private var text by Preference("text", "none", "test.pref")
    private var number by Preference("", 1, "test.pref")
    private var flag by Preference("flag", false, "test.pref")
    private var long by Preference("long", 1L, "test.pref")
    private var float by Preference("float", 1f, "test.pref")
    private var set by Preference("set", mutableSetOf<String>(), "test.pref")
    /**
     * The preference test expects this Double-typed delegate to throw IllegalArgumentException on
     * both read and write.
     */
    private var double by Preference("double", 1.0, "test.pref")

    @Test
    fun mainAndAsyncThreads() {
        var ran = false
        // Called on the main thread, the block runs immediately, with no looper idling.
        runInMainThread { ran = true }
        assertTrue(ran)
        val off = mutableListOf<String>()
        // Called from another thread, the block is posted instead; join makes sure it is queued
        // before the delayed post.
        thread { runInMainThread { off.add("posted") } }.join()
        runInMainThreadDelay({ off.add("delayed") }, 500)
        assertTrue(off.isEmpty())
        // Idling for 500 ms runs the posted block first and then the delayed one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(listOf("posted", "delayed"), off)

        val latch = CountDownLatch(2)
        val names = mutableListOf<String>()
        runInAsyncThreadDelay({ names.add(Thread.currentThread().name); latch.countDown() }, 10)
        runInAsyncThread { names.add(Thread.currentThread().name); latch.countDown() }
        // Idling for 10 ms releases the delayed job; both jobs must run on a thread named
        // common_thread, and the latch waits up to 5 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        assertTrue(latch.await(5, TimeUnit.SECONDS))
        assertEquals(listOf("common_thread", "common_thread"), names)
    }

    @Test
    fun safeCallsSwallowFailures() {
        // Each wrapper must catch what its block throws, even an OutOfMemoryError in
        // tryMethodIgnore, or the test fails here.
        tryMethod { error("logged") }
        tryMethodErrorTrack { error("tracked") }
        tryMethodIgnore { throw OutOfMemoryError() }
        val list = mutableListOf(1)
        // safeApply returns its receiver even when the block throws.
        assertSame(list, list.safeApply { error("x") })
        var failed: Throwable? = null
        // Index 5 on a one-element list throws IndexOutOfBoundsException, which is passed to
        // failed; index 0 yields 1, which is passed to success.
        list.safeLet({ it[5] }, failed = { failed = it })
        assertTrue(failed is IndexOutOfBoundsException)
        var success = 0
        list.safeLet({ it[0] }, success = { success = it })
        assertEquals(1, success)
        // defVal is returned only when the block throws; otherwise the block's result comes back.
        assertEquals(-1, list.safeLet(defVal = -1) { it[5] })
        assertEquals(1, list.safeLet(defVal = -1) { it[0] })
        assertNull(list.safeLetOrNull { it[5] })
        // accuracyNum drops extra digits instead of rounding, so 3.9 with no decimals gives "3",
        // and 0.5 gives ".5" with no leading zero.
        assertEquals("3", 3.9.accuracyNum(0))
        assertEquals(".5", 0.5.accuracyNum(1))
        assertEquals("1.23", 1.234.accuracyNum(2))
        // An action that no service resolves yields null instead of an explicit intent.
        assertNull(Intent("no.such.SERVICE").createExplicitFromImplicitIntent())
    }

    @Test
    fun layoutAvailableRunsOnceLaidOut() {
        val view = View(getContextGlobal())
        var runs = 0
        // Before any layout the callback is held back.
        view.layoutAvailable { runs++ }
        assertEquals(0, runs)
        view.layout(0, 0, 10, 10)
        // Two layouts still give one run, so the callback fires only on the first layout.
        view.layout(0, 0, 20, 20)
        assertEquals(1, runs)
        // For a view that is already laid out, the callback runs at once.
        view.layoutAvailable { runs++ }
        assertEquals(2, runs)
    }

    @Test
    fun preferencesStoreEachTypeUnderItsKey() {
        assertEquals("none", text)
        text = "t"; number = 5; flag = true; long = 7L; float = 2.5f; set = mutableSetOf("a")
        val prefs = getPreferences("test.pref")
        assertEquals("t", prefs.getString("text", ""))
        assertEquals(5, prefs.getInt("number", 0))
        assertEquals(listOf(true, 7L, 2.5f, setOf("a")), listOf(flag, long, float, set))
        assertTrue(runCatching { double }.exceptionOrNull() is IllegalArgumentException)
        assertTrue(runCatching { double = 2.0 }.exceptionOrNull() is IllegalArgumentException)
        // After clearing, the next read falls back to the default of 1.
        clearPref("test.pref")
        assertEquals(1, number)

        assertEquals(EnvironmentType.PRODUCT, appEnvironment())
        // The setter stores a name, and appEnvironment() maps it to a type; both the unset state
        // and an unknown name such as bogus map to PRODUCT.
        appEnvironment = "TEST"
        assertEquals(EnvironmentType.TEST, appEnvironment())
        appEnvironment = "bogus"
        assertEquals(EnvironmentType.PRODUCT, appEnvironment())
        // Each of these settings round-trips: its getter returns the value just set.
        headers = "h"; appTheme = 3; appJenkinsJob = true
        assertEquals(listOf("h", 3, true), listOf(headers, appTheme, appJenkinsJob()))
    }

    @Test
    fun reflectionReadsWritesAndCalls() {
        val target = ReflectTarget()
        assertEquals("open", target.reflectPublicField("open"))
        assertEquals("hidden", target.reflectPrivateField("hidden"))
        target.reflectPublicField("open", "o2")
        target.reflectPrivateField("hidden", "h2")
        assertEquals(listOf("o2", "h2"), listOf(target.open, target.reflectPrivateField("hidden")))
        // The public accessors see only public members, so a private field read this way gives
        // null.
        assertNull(target.reflectPublicField("hidden"))
        val cls = ReflectTarget::class.java
        assertEquals("openStatic", cls.reflectPublicStaticField("openStatic"))
        cls.reflectPrivateStaticField("hiddenStatic", "hs2")
        assertEquals("hs2", cls.reflectPrivateStaticField("hiddenStatic"))
        cls.reflectPublicStaticField("openStatic", "os2")
        assertEquals("os2", ReflectTarget.openStatic)

        assertEquals("hi", target.reflectPublicMethod("greet"))
        // Parameter types and arguments are passed as matching arrays; when they are left out, the
        // no-argument method is called.
        assertEquals("hi Ann", target.reflectPublicMethod("greet", arrayOf(String::class.java), arrayOf("Ann")))
        // In Kotlin, Int::class.java is the primitive int class, which must match the declared
        // parameter type for the lookup to succeed.
        assertEquals(8, target.reflectPrivateMethod("twice", arrayOf(Int::class.java), arrayOf(4)))
        // The static-method helpers take the class name as a String receiver and load the class by
        // that name.
        assertEquals(9, cls.name.reflectPublicStaticMethod("triple", arrayOf(Int::class.java), arrayOf(3)))
        assertEquals("secret", cls.name.reflectPrivateStaticMethod("secret"))
        assertNull(target.reflectPublicMethod("missing"))
        // An unknown class, a missing method or a null receiver each give null instead of
        // throwing.
        assertNull("no.such.Class".reflectPublicStaticMethod("x"))
        assertNull(null.reflectPrivateStaticField("x"))
    }
}
