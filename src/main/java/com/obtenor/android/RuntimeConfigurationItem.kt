/*
 * Renders RuntimeConfigurationPanel as a list entry, passing the current runtime draft and its
 * change callback along with account state, actions and tokens.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RuntimeConfigurationItem(
    private val runtimeDraft: String,
    private val onRuntimeDraftChange: (String) -> Unit,
    private val uiState: AccountUiState,
    private val actions: AccountUiActions,
    private val tokens: AppThemeTokens,
) {
    /**
     * The draft is a fixed String. Edits are reported through onRuntimeDraftChange and are not
     * stored here, so the text shown changes only when a new item carries the new draft.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) = RuntimeConfigurationPanel(
        runtimeDraft = runtimeDraft,
        onRuntimeDraftChange = onRuntimeDraftChange,
        uiState = uiState,
        actions = actions,
        tokens = tokens,
    )
}
