/*
 * Lazy-list item that shows uiState.accountSaveStatus as small text in the theme's muted color.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.GuestOnboardingSaveStatusItem(
    uiState: AccountUiState,
    tokens: AppThemeTokens
) {
    // Alpha 0.82 dims the muted token further, so the status reads as secondary text.
    Text(
        text = uiState.accountSaveStatus,
        color = tokens.muted.copy(alpha = 0.82f),
        style = MaterialTheme.typography.bodySmall
    )
}
