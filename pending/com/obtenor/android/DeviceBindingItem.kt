package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Lazy list item that forwards shared account state, actions and tokens to DeviceBindingPanel.
 */
private class DeviceBindingItem(
    private val uiState: AccountUiState,
    private val actions: AccountUiActions,
    private val tokens: AppThemeTokens,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) = DeviceBindingPanel(
        uiState = uiState,
        actions = actions,
        tokens = tokens,
    )
}
