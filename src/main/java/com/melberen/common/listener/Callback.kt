/*
 * A single-method callback that hands one value of type T to whoever registered it.
 */
package com.melberen.common.listener

/**
 * 通用回调
 */
fun interface Callback<T> {
    fun call(value: T)
}
