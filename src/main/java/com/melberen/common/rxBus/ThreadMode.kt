/*
 * Choices of the thread on which a subscriber method runs when an event arrives.
 */
package com.melberen.common.rxBus

/**
 * 订阅方法执行的线程
 */
enum class ThreadMode {
    MAIN_THREAD, NEW_THREAD, IO, COMPUTATION, TRAMPOLINE
}
