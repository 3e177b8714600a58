/*
 * Renders AccountSettingsPanel as a lazy list item, keeping the selected settings section in a
 * MutableState that the caller also holds.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AccountSettingsItem(
    private val activeAccountSettingsSection: MutableState<AccountSettingsSection>,
    private val uiState: AccountUiState,
    private val model: AvatarViewModel,
    private val tokens: AppThemeTokens,
    private val actions: AccountUiActions
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        AccountSettingsPanel(
            section = activeAccountSettingsSection.value,
            onSectionChange = { activeAccountSettingsSection.value = it },
            uiState = uiState,
            model = model,
            tokens = tokens,
            onAccountLogin = {
                model.requestedAccountSection = AccountSection.AccountLogin
            },
            onRegisterAccount = {
                model.requestedAccountSection = AccountSection.RegisterAccount
            },
            onSyncAccount = actions.onSyncAccount,
            onToggleBackgroundSync = actions.onToggleBackgroundSync,
            onLogoutAccount = actions.onLogoutAccount
        )
    }
}
