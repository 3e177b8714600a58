/*
 * Holds the owner and observer that the gate's effect registered, and detaches that same observer
 * on dispose so lifecycle events stop reaching a gate that has left composition.
 */
package com.obtenor.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** [PrivacyLockGate] 中 DisposableEffect 的清理：移除生命周期观察者。 */
internal class PrivacyLockGateDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
