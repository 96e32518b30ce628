/*
 * Keeps a process-wide registry of Rx subscriptions keyed by string. Each subscription is held
 * both in a map, for lookup by key, and in one CompositeDisposable, so that removing it or
 * clearing the registry disposes it.
 */
package com.melberen.common.utils

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * 描述:Rx订阅管理
 */
object RxManager {
    private val manager = HashMap<String, Disposable>()
    private val disposables = CompositeDisposable()

    /**
     * 添加订阅
     */
    fun addRxDisposable(key: String, disposable: Disposable) {
        val oldDisposable = manager[key]
        // Reusing a key disposes the earlier subscription, because CompositeDisposable.remove also
        // disposes. This means one key holds at most one live subscription.
        if (hasDisposable(key) && oldDisposable != null) {
            disposables.remove(oldDisposable)
        }
        manager[key] = disposable
        disposables.add(disposable)
    }

    /**
     * 移除指定的订阅
     */
    fun removeRxDisposable(key: String) {
        if (hasDisposable(key)) {
            val oldDisposable = manager[key]
            if (oldDisposable != null) {
                disposables.remove(oldDisposable)
            }
            manager.remove(key)
        }
    }

    /**
     * 清除全部订阅
     */
    fun clear() {
        manager.clear()
        disposables.clear()
    }

    fun hasDisposable(key: String): Boolean {
        return manager.containsKey(key)
    }
}
