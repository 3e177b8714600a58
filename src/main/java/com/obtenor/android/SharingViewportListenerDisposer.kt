/*
 * Cleanup for a DisposableEffect that removes the global-layout listener from the view's tree
 * observer. It skips removal once the observer is no longer alive, because calling a dead observer
 * throws.
 */
package com.obtenor.android

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

private class SharingViewportListenerDisposer(
    private val view: View,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener,
) : DisposableEffectResult {
    override fun dispose() {
        if (view.viewTreeObserver.isAlive) {
            view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }
}
