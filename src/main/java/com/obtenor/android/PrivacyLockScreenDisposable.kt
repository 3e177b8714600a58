/*
 * Keeps the lock screen's owner and the observer its effect registered, and removes that observer
 * on dispose so no lifecycle callbacks arrive after the screen leaves composition.
 */
package com.obtenor.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** [PrivacyLockScreen] 中 DisposableEffect 的清理：移除生命周期观察者。 */
internal class PrivacyLockScreenDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
