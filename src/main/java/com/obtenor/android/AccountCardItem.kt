/*
 * Renders a lazy list item that wraps the guest onboarding email form in an account card.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AccountCardItem(
    private val tokens: AppThemeTokens,
    private val uiState: AccountUiState,
    private val actions: AccountUiActions
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The card takes the theme tokens, and its trailing lambda supplies the card's body.
        AccountCard(tokens) {
            GuestOnboardingEmailPanelContent(uiState, actions, tokens)
        }
    }
}
