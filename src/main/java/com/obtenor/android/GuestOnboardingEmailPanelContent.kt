/*
 * Places the email registration panel straight into the caller's Column and forwards state,
 * actions and tokens unchanged. Unlike the lazy-list item, it adds no AccountCard around the
 * panel.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.GuestOnboardingEmailPanelContent(
    uiState: AccountUiState,
    actions: AccountUiActions,
    tokens: AppThemeTokens
) {
    EmailRegistrationPanel(uiState = uiState, actions = actions, tokens = tokens)
}
