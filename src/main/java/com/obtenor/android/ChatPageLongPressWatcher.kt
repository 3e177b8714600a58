/*
 * Counts a press released within the platform long-press timeout as a tap and clears the model's
 * open remember-message id; a held or cancelled press leaves it set.
 */
package com.obtenor.android

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.watchLongPress(model: AvatarViewModel) {
    // The final pass with consumed events allowed means presses already handled by child elements
    // still count.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
    val release = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        waitForUpOrCancellation(PointerEventPass.Final)
    }
    // A null result means either the timeout expired or the gesture was cancelled.
    if (release != null) {
        model.openRememberMessageId = null
    }
}
