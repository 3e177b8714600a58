/*
 * Wraps GuestMemoryLockedCard as a lazy list item, passing along the held UI state, view model and
 * theme tokens.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class YouPageGuestMemoryLocked(
    private val uiState: MemoryBankUiState,
    private val model: AvatarViewModel,
    private val tokens: AppThemeTokens,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        GuestMemoryLockedCard(uiState, model, tokens)
    }
}
