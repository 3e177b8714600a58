/*
 * Renders MembershipPanel as a lazy list item from the view model and theme tokens.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MembershipPanelItem(
    private val model: AvatarViewModel,
    private val uiState: AccountUiState,
    private val tokens: AppThemeTokens
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        MembershipPanel(
            model = model,
            isLoggedIn = uiState.accountMode != AccountMode.Guest,
            tokens = tokens
        )
    }
}
