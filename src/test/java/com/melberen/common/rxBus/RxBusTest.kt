/*
 * Exercises the tag-based event bus and the keyed disposable store. Events reach only methods
 * annotated with the matching tag. A method without parameters takes any payload, while a typed
 * method takes only payloads of its type. TRAMPOLINE runs the handler at once on the sending
 * thread, while the default mode queues it on the main looper.
 */
package com.melberen.common.rxBus

import android.os.Looper
import com.melberen.common.annotation.Subscribe
import com.melberen.common.utils.RxManager
import io.reactivex.disposables.Disposables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RxBusTest {

    class Subscriber {
        val got = mutableListOf<Any>()

        @Subscribe(1, ThreadMode.TRAMPOLINE)
        fun onText(text: String) {
            got.add(text)
        }

        @Subscribe(1, ThreadMode.TRAMPOLINE)
        fun onAny() {
            got.add("any")
        }

        @Subscribe(2)
        fun onMain(number: Int) {
            got.add(number to (Looper.myLooper() == Looper.getMainLooper()))
        }
    }

    @Test
    fun sendReachesTaggedMethodsOnTheirThreads() {
        val subscriber = Subscriber()
        RxBus.register(subscriber)
        // Registering twice still delivers each event once, as the two-item list below shows.
        RxBus.register(subscriber)
        RxBus.send(1, "a")
        RxBus.send(3, "other tag")
        // sorted removes any dependence on the order in which the two handlers run.
        assertEquals(listOf("a", "any"), subscriber.got.map { "$it" }.sorted())

        RxBus.send(2, 7)
        // onMain has not run yet, because its call waits in the main looper queue until idle runs
        // it.
        assertEquals(2, subscriber.got.size)
        shadowOf(Looper.getMainLooper()).idle()
        // true means onMain ran on the main looper.
        assertEquals(7 to true, subscriber.got[2])

        // a payload of another type skips onText, which still gets the next String
        subscriber.got.clear()
        RxBus.send(1, 5)
        RxBus.send(1, "b")
        assertEquals(listOf("any", "any", "b"), subscriber.got.map { "$it" }.sorted())

        RxBus.unRegister(subscriber)
        RxBus.send(1, "c")
        // Nothing is added after unRegister, and registering again restores delivery for later
        // sends.
        assertEquals(3, subscriber.got.size)
        RxBus.register(subscriber)
        RxBus.send(1, "d")
        assertEquals(listOf("any", "any", "any", "b", "d"), subscriber.got.map { "$it" }.sorted())
    }

    @Test
    fun rxManagerDisposesByKeyAndAll() {
        val first = Disposables.empty()
        val second = Disposables.empty()
        val other = Disposables.empty()
        RxManager.addRxDisposable("k", first)
        RxManager.addRxDisposable("k", second)
        RxManager.addRxDisposable("o", other)
        // Adding a second disposable under the same key disposes the first, so each key holds one
        // disposable at a time.
        assertTrue(first.isDisposed)
        assertFalse(second.isDisposed)
        RxManager.removeRxDisposable("k")
        // Removing a key disposes its entry and forgets the key; clear does the same for every key
        // left.
        assertTrue(second.isDisposed && !RxManager.hasDisposable("k"))
        RxManager.clear()
        assertTrue(other.isDisposed && !RxManager.hasDisposable("o"))
    }
}
