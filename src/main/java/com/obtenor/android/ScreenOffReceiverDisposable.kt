/*
 * Unregisters the screen-off receiver on disposal; Android throws if it is not registered with
 * this context.
 */
package com.obtenor.android

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class ScreenOffReceiverDisposable(
    private val context: Context,
    private val screenOffReceiver: ScreenOffReceiver
) : DisposableEffectResult {
    override fun dispose() {
        context.unregisterReceiver(screenOffReceiver)
    }
}
