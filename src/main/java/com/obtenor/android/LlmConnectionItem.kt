/*
 * Keeps the connection draft values and their change callbacks next to the account state, actions
 * and tokens, and renders LlmConnectionTestPanel as a list entry.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LlmConnectionItem(
    private val llmOverrideEnabled: Boolean,
    private val onLlmOverrideEnabledChange: (Boolean) -> Unit,
    private val llmModeDraft: String,
    private val onLlmModeDraftChange: (String) -> Unit,
    private val llmBaseUrlDraft: String,
    private val onLlmBaseUrlDraftChange: (String) -> Unit,
    private val llmModelDraft: String,
    private val onLlmModelDraftChange: (String) -> Unit,
    private val uiState: AccountUiState,
    private val actions: AccountUiActions,
    private val tokens: AppThemeTokens,
) {
    /**
     * The panel gets the account state, actions and tokens. Since every field is a private val,
     * giving the panel new values means building a new instance.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) = LlmConnectionTestPanel(
        uiState = uiState,
        actions = actions,
        tokens = tokens,
    )
}
