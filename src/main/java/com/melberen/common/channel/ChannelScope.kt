/*
 * Provides a coroutine scope that runs on the main thread's immediate dispatcher and can cancel
 * itself when a lifecycle owner reaches a chosen event.
 */
package com.melberen.common.channel

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

@PublishedApi
internal open class ChannelScope : CoroutineScope {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings or the scope
     * itself.
     */
    override val coroutineContext: CoroutineContext =
        Dispatchers.Main.immediate + SupervisorJob()

    constructor()

    constructor(
        lifecycleOwner: LifecycleOwner,
        lifeEvent: Lifecycle.Event = Lifecycle.Event.ON_DESTROY
    ) : this() {
        lifecycleOwner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // Cancels only on the matching event, which defaults to ON_DESTROY.
                if (lifeEvent == event) cancel()
            }
        })
    }
}
