/*
 * Wraps AboutAppPanel as a lazy list item: the constructor captures account state, actions, theme
 * tokens and a section-opening callback, and invoke renders the panel with them.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AboutAppPanelItem(
    private val uiState: AccountUiState,
    private val actions: AccountUiActions,
    private val tokens: AppThemeTokens,
    private val onOpenSection: (AccountSection) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        AboutAppPanel(uiState, actions, tokens, onOpenSection)
    }
}
