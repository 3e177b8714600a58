/*
 * Renders AccountIdentityPanel as a lazy list item, built from three draft strings (user id,
 * memory scope, session id) and their matching change callbacks captured at construction.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AccountIdentityPanelItem(
    private val userIdDraft: String,
    private val onUserIdChange: (String) -> Unit,
    private val memoryScopeDraft: String,
    private val onMemoryScopeChange: (String) -> Unit,
    private val sessionIdDraft: String,
    private val onSessionIdChange: (String) -> Unit,
    private val uiState: AccountUiState,
    private val actions: AccountUiActions,
    private val tokens: AppThemeTokens
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The panel receives each draft as it was when this item was built, so an edit reported
        // through a callback shows up only after the caller builds the item again with the new
        // draft.
        AccountIdentityPanel(
            userId = userIdDraft,
            onUserIdChange = onUserIdChange,
            memoryScope = memoryScopeDraft,
            onMemoryScopeChange = onMemoryScopeChange,
            sessionId = sessionIdDraft,
            onSessionIdChange = onSessionIdChange,
            uiState = uiState,
            actions = actions,
            tokens = tokens
        )
    }
}
