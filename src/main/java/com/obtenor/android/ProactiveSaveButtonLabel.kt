/*
 * Shows a bold label for the proactive-settings save button, in Chinese or English through uiText,
 * that switches to a "saving" wording while uiState reports preferences being saved.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class ProactiveSaveButtonLabel(
    private val uiState: AccountUiState
) {
    @Composable
    fun RowScope.Content() {
        Text(
            uiText(
                if (uiState.isSavingProactivePreferences) "保存中" else "保存主动陪伴设置",
                if (uiState.isSavingProactivePreferences) "Saving" else "Save proactive settings"
            ),
            fontWeight = FontWeight.Bold
        )
    }
}
