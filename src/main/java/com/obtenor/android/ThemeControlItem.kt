/*
 * Renders ThemeAndControlPanel as a list entry with toggled set to false. ThemeControlToggledItem
 * is the same except that it passes true.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ThemeControlItem(
    private val uiState: AccountUiState,
    private val actions: AccountUiActions,
    private val tokens: AppThemeTokens,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) = ThemeAndControlPanel(
        uiState = uiState,
        actions = actions,
        tokens = tokens,
        toggled = false,
    )
}
