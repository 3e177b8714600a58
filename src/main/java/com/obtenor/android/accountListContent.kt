package com.obtenor.android

import androidx.compose.foundation.lazy.LazyListScope

/**
 * The account tab's main list: the profile header (the companion's name, tapping it renames the
 * companion), the top group and the support group. A guest's subtitle invites signing in.
 */
internal fun accountListContent(
    tokens: AppThemeTokens,
    connected: Boolean,
    onPickAvatar: () -> Unit,
    uiState: AccountUiState,
    model: AvatarViewModel,
    onEditName: () -> Unit,
    onOpenSection: (AccountSection) -> Unit,
    actions: AccountUiActions,
    guest: Boolean,
    scope: LazyListScope,
) {
    scope.item {
        AccountProfileHeader(
            name = uiState.companionDisplayName,
            subtitle = if (guest) {
                uiState.guestState.displayName ?: uiText("游客 · 登录后同步记忆与目标", "Guest · sign in to sync memory and goals")
            } else {
                model.accountProfile?.displayName?.ifBlank { null } ?: model.accountProfile?.loginId ?: uiState.accountUserId
            },
            guest = guest,
            plan = model.profileEntitlement?.plan,
            avatarPath = uiState.customAvatarPath,
            themeName = uiState.selectedTheme.displayName,
            tokens = tokens,
            onPickAvatar = onPickAvatar,
            onEditName = onEditName,
        )
    }
    scope.item { with(AccountMainItem(tokens, model, onOpenSection, uiState, actions, connected)) { show() } }
    scope.item { with(AccountSupportItem(tokens, onOpenSection, model)) { show() } }
}
