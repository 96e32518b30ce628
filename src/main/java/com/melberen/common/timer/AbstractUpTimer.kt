/*
 * Counts up without end on the Looper of the thread that builds it. Each handled message adds
 * timeStamp to currentTime, reports it through onTick and posts the next message after interval.
 * pause() drops the pending message and keeps currentTime, so start() continues from it. The
 * handler and both methods lock the timer itself.
 */
package com.melberen.common.timer

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.os.Message

/**
 * 自定义计时器
 * 可以通过[interval]和[timeStamp]对周期和间隔进行调节
 * 使用Handler实现，所以子线程内，需要调用Looper.prepare消费消息,并通过Looper.Loop()
 */
abstract class AbstractUpTimer @JvmOverloads constructor(
    var timeStamp: Long = 1 * 1000,
    var interval: Long = 1000
) {
    var isPause = true
        private set
    var currentTime: Long = 0

    private val upTimeStart = 1
    private var isStart = false

    @SuppressLint("HandlerLeak")
    private val upTimeHandler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            synchronized(this@AbstractUpTimer) {
                if (isPause) {
                    return
                }
                if (msg.what == upTimeStart) {
                    currentTime += timeStamp
                    onTick(currentTime)
                    sendMessageDelayed(obtainMessage(upTimeStart), interval)
                }
            }
        }
    }

    @Synchronized
    fun pause() {
        isPause = true
        isStart = false
        upTimeHandler.removeMessages(upTimeStart)
    }

    @Synchronized
    fun start() {
        if (isStart) {
            return
        }
        isStart = true
        isPause = false
        // Clearing first keeps a single message chain; the first message is sent without delay, so
        // the first tick already reports timeStamp.
        upTimeHandler.removeMessages(upTimeStart)
        upTimeHandler.sendMessage(upTimeHandler.obtainMessage(upTimeStart))
    }

    abstract fun onTick(millisUntilFinished: Long)

}
