/*
 * On disposal, detaches the lifecycle observer and stops the system minor protection, so neither
 * outlives the effect that set them up.
 */
package com.obtenor.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class SystemMinorProtectionDisposable(
    private val lifecycleOwner: LifecycleOwner?,
    private val observer: LifecycleEventObserver,
    private val systemMinorProtection: SystemMinorProtection
) : DisposableEffectResult {
    override fun dispose() {
        // A null owner or lifecycle skips removal, but stop still runs.
        lifecycleOwner?.lifecycle?.removeObserver(observer)
        systemMinorProtection.stop()
    }
}
