/*
 * Cancel button for the forget-fact confirmation: a click sets the pending fact to null, which the
 * caller treats as closing the dialog.
 */
package com.obtenor.android

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun CancelButton(
    pendingForgetFact: MutableState<MemoryFactUi?>,
    tokens: AppThemeTokens
) {
    // Remembered without keys, so one click handler is reused across recompositions.
    val onDismiss: () -> Unit = remember { { pendingForgetFact.value = null } }
    TextButton(
        onClick = onDismiss,
        content = { CancelButtonText(tokens) }
    )
}
