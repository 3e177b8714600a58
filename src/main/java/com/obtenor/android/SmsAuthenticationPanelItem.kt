/*
 * Renders SmsAuthenticationPanel as an item placed in a Column rather than a lazy list, using the
 * account state, actions and theme tokens.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class SmsAuthenticationPanelItem(
    private val uiState: AccountUiState,
    private val actions: AccountUiActions,
    private val tokens: AppThemeTokens
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        SmsAuthenticationPanel(
            uiState = uiState,
            actions = actions,
            tokens = tokens,
            registerMode = false
        )
    }
}
