/*
 * Checks the countdown and count-up timers on the main looper, with time moved forward by hand. A
 * second call to start must not double the ticks, and pause must freeze progress until the next
 * start.
 */
package com.melberen.common.timer

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TimerTest {

    /**
     * idleFor runs every main-looper task that falls due within the given time.
     */
    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun downTimerTicksPausesResumesAndFinishes() {
        val ticks = mutableListOf<Long>()
        var finished = 0
        val timer = object : AbstractDownTimer(3000, 1000, 500) {
            override fun onTick(millisUnFinished: Long, totalTime: Long) {
                ticks.add(millisUnFinished)
            }

            override fun onFinish() {
                finished++
            }
        }
        timer.start()
        timer.start()
        advance(0)
        // The first tick runs at once on start and already reports 2000 remaining.
        assertEquals(listOf(2000L), ticks)
        timer.pause()
        advance(2000)
        // While paused, 2000 ms pass without a tick.
        assertEquals(listOf(2000L), ticks)
        timer.start()
        advance(500)
        // After resuming, two ticks fire within 500 ms and reach 0, but onFinish has not run yet.
        assertEquals(listOf(2000L, 1000L, 0L), ticks)
        assertEquals(0, finished)
        advance(500)
        // onFinish comes 500 ms after the tick that reported 0, and runs only once.
        assertEquals(1, finished)
        // a finished timer runs again once remainTime is reset
        timer.remainTime = 2000
        timer.start()
        advance(0)
        // After the reset, the first tick again reports one interval of 1000 less than remainTime.
        assertEquals(1000L, ticks.last())
    }

    @Test
    fun upTimerCountsPausesAndResumes() {
        val ticks = mutableListOf<Long>()
        val timer = object : AbstractUpTimer(100, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                ticks.add(millisUntilFinished)
            }
        }
        timer.start()
        timer.start()
        advance(2000)
        // Three ticks fit in 2000 ms: one at start and one each second, each adding 100.
        assertEquals(listOf(100L, 200L, 300L), ticks)
        timer.pause()
        advance(3000)
        timer.start()
        advance(0)
        // The 3000 ms spent paused add nothing, and counting resumes from 300 with an immediate
        // tick of 400.
        assertEquals(listOf(100L, 200L, 300L, 400L), ticks)
    }
}
