/*
 * Counts a fixed total down on the Looper of the thread that builds it. start() posts one message;
 * each handled message subtracts timeStamp, reports the rest through onTick and posts the next
 * after interval, until the rest drops below zero and onFinish runs. pause() drops the pending
 * message but keeps remainTime, so a later start() resumes from there. Both methods and the
 * handler lock the timer itself.
 */
package com.melberen.common.timer

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.os.Message

/**
 * 自定义倒计时
 * 可以通过[interval]和[timeStamp]对周期和间隔进行调节
 * 使用Handler实现，所以子线程内，需要调用Looper.prepare消费消息,并通过Looper.Loop()
 */
abstract class AbstractDownTimer @JvmOverloads constructor(
    private val totalTime: Long,
    var timeStamp: Long = 1 * 1000,
    var interval: Long = 1000
) {
    var remainTime: Long = totalTime

    var isPause = true
        private set
    private var isStart = false

    private val downTimeStart = 1

    @SuppressLint("HandlerLeak")
    private val mDownTimeHandler: Handler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            synchronized(this@AbstractDownTimer) {
                if (isPause) {
                    return
                }
                if (msg.what == downTimeStart) {
                    remainTime -= timeStamp
                    // Only a value below zero ends the count, so with totalTime 3000 and timeStamp
                    // 1000 the ticks report 2000, 1000 and 0, and the fourth message finishes.
                    if (remainTime < 0L) {
                        // Cleared so that start() can run the timer again.
                        isStart = false
                        onFinish()
                    } else {
                        onTick(remainTime, this@AbstractDownTimer.totalTime)
                        sendMessageDelayed(obtainMessage(downTimeStart), interval)
                    }
                }
            }
        }
    }

    @Synchronized
    fun start() {
        if (isStart) return

        // A timer that has already run down finishes at once and does not start.
        if (remainTime <= 0) {
            onFinish()
            return
        }
        isStart = true
        isPause = false
        mDownTimeHandler.sendMessage(mDownTimeHandler.obtainMessage(downTimeStart))
    }

    @Synchronized
    fun pause() {
        isPause = true
        isStart = false
        mDownTimeHandler.removeMessages(downTimeStart)
    }

    abstract fun onTick(millisUnFinished: Long, totalTime: Long)

    abstract fun onFinish()
}
