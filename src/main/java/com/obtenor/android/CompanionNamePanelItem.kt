/*
 * Renders CompanionNamePanel as a lazy list item, passing the account state, actions and theme
 * tokens captured at construction straight through.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CompanionNamePanelItem(
    private val uiState: AccountUiState,
    private val actions: AccountUiActions,
    private val tokens: AppThemeTokens
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        CompanionNamePanel(uiState, actions, tokens)
    }
}
