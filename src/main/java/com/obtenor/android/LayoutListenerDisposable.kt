/*
 * Compose effect result that removes a global layout listener from a view's tree observer on
 * dispose.
 */
package com.obtenor.android

import android.view.View
import android.view.ViewTreeObserver

import androidx.compose.runtime.DisposableEffectResult

class LayoutListenerDisposable(
    private val view: View,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener
) : DisposableEffectResult {
    override fun dispose() {
        // Calls on a dead observer throw, so removal happens only while it is alive.
        if (view.viewTreeObserver.isAlive) {
            view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }
}
