package com.obtenor.android

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Runs once per gesture, so every press gets its own 700ms hold check.
 */
internal suspend fun PointerInputScope.awaitMessageRememberGesture(
  model: AvatarViewModel,
  message: ChatMessage,
) {
  awaitEachGesture {
    // Final pass with requireUnconsumed=false still sees downs that children already consumed.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
    // Any release or cancel within 700ms ends the gesture; only a timeout counts as a hold.
    val reachedRememberThreshold = withTimeoutOrNull(700L) {
      waitForUpOrCancellation(PointerEventPass.Initial)
      false
    } ?: true
    // After a hold, the remember panel opens once the pointer is lifted.
    if (reachedRememberThreshold) {
      waitForUpOrCancellation(PointerEventPass.Final)
      model.openRememberMessageId = message.id
    }
  }
}
