/*
 * Disposable effect result whose disposal does nothing.
 */
package com.obtenor.android

import androidx.compose.runtime.DisposableEffectResult

private class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
