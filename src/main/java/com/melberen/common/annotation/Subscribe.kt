package com.melberen.common.annotation

import com.melberen.common.rxBus.ThreadMode

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * 订阅标示方法
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Subscribe(val tag: Int, val thread: ThreadMode = ThreadMode.MAIN_THREAD)
