/*
 * Works like ThemeControlItem but passes toggled = true to ThemeAndControlPanel, forwarding the
 * same state, actions and tokens unchanged.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ThemeControlToggledItem(
    private val uiState: AccountUiState,
    private val actions: AccountUiActions,
    private val tokens: AppThemeTokens,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) = ThemeAndControlPanel(
        uiState = uiState,
        actions = actions,
        tokens = tokens,
        toggled = true,
    )
}
