/*
 * Shows the cancel button label in the muted theme color, with uiText choosing between the Chinese
 * and English strings.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class MemorySharingCancelLabel(
    private val tokens: AppThemeTokens,
) {
    @Composable
    operator fun invoke(textButtonScope: RowScope) {
        Text(uiText("取消", "Cancel"), color = tokens.muted)
    }
}
