/*
 * Lazy-list item that wraps the email registration panel in an AccountCard. It forwards uiState,
 * actions and tokens to the panel unchanged.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.GuestOnboardingEmailPanelItem(
    tokens: AppThemeTokens,
    uiState: AccountUiState,
    actions: AccountUiActions
) {
    AccountCard(tokens) {
        EmailRegistrationPanel(uiState = uiState, actions = actions, tokens = tokens)
    }
}
