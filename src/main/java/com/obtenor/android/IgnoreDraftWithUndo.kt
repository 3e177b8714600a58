/*
 * Shows a long snackbar saying a memory draft is being ignored, with an Undo action, and suspends
 * until it ends.
 */
package com.obtenor.android

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

internal suspend fun ignoreDraftWithUndo(snackbarHostState: SnackbarHostState): Boolean {
    val result = snackbarHostState.showSnackbar(
        message = uiText(
            "\u6B63\u5728\u5FFD\u7565\u8BB0\u5FC6\u8349\u7A3F",
            "Ignoring memory draft"
        ),
        actionLabel = uiText("\u64A4\u9500", "Undo"),
        duration = SnackbarDuration.Long
    )
    // True only when Undo was tapped; a timeout or a swipe returns false.
    return result == SnackbarResult.ActionPerformed
}
