package com.obtenor.android

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * The account tab's main list: the profile header (the companion's name, tapping it renames the
 * companion), the top group and the support group. A guest's subtitle invites signing in, and the
 * guest's page ends with the onboarding: the way to sign-in, a sign-in card (the typed secret is not
 * saved across recreation), the save status, invite registration and the legal links.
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
    if (!guest) return
    scope.item { with(OpenAccountItem({ onOpenSection(AccountSection.AccountLogin) }, tokens)) { invoke() } }
    scope.item {
        val userId = rememberSaveable { mutableStateOf("") }
        val secret = remember { mutableStateOf("") }
        val termsAccepted = remember { mutableStateOf(false) }
        GuestOnboardingAccountCardItem(tokens, uiState, actions, userId, secret, termsAccepted)
    }
    scope.item { GuestOnboardingSaveStatusItem(uiState, tokens) }
    scope.item { GuestOnboardingEmailPanelItem(tokens, uiState, actions) }
    scope.item { GuestOnboardingLegalLinksItem(tokens) }
}
