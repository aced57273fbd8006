/*
 * Returned from a Compose DisposableEffect so that leaving composition detaches the observer from
 * its lifecycle.
 */
package com.GarvoZa.xunhuoapp.page.profile

import androidx.lifecycle.LifecycleEventObserver

class ProfileObserverDisposable(
    private val lifecycle: androidx.lifecycle.Lifecycle?,
    private val observer: LifecycleEventObserver,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        // With a null lifecycle, dispose does nothing.
        lifecycle?.removeObserver(observer)
    }
}
