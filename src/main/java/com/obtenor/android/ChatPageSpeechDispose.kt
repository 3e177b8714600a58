/*
 * Tears down the shared speech recognizer when the effect is disposed: it detaches the listener,
 * cancels, then destroys the recognizer.
 */
package com.obtenor.android

import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class ChatPageSpeechDispose(
    private val scope: DisposableEffectScope,
    private val state: MutableState<SpeechRecognizer?>
) : DisposableEffectResult {

    override fun dispose() {
        // Each call is wrapped on its own, so one failing step does not skip the later ones.
        runCatching { state.value?.setRecognitionListener(null) }
        runCatching { state.value?.cancel() }
        runCatching { state.value?.destroy() }
    }
}
