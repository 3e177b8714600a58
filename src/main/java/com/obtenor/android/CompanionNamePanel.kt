package com.obtenor.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * Names: the companion's, and for a guest the display name the companion calls them by (a
 * signed-in account sets its own under account security). A guest name the device has locked
 * cannot be changed here. A signed-in user can open the first meeting again from here.
 */
@Composable
internal fun CompanionNamePanel(uiState: AccountUiState, actions: AccountUiActions, tokens: AppThemeTokens) {
    val companionName = rememberSaveable { mutableStateOf(uiState.companionDisplayName) }
    val guestName = rememberSaveable { mutableStateOf(uiState.guestState.displayName.orEmpty()) }
    AccountCard(tokens) {
        SectionTitle(uiText("给伙伴起名", "Name your companion"), uiText("伙伴会在对话里用这个名字。", "Your companion uses this name in chat."), tokens)
        InputField(companionName, uiText("伙伴名字", "Companion name"), tokens)
        ActionButton(uiText("保存伙伴名字", "Save companion name"), true, tokens) { actions.onSaveCompanionDisplayName(companionName.value) }
        if (uiState.accountMode == AccountMode.Guest && !uiState.guestState.displayNameLocked) {
            InputField(guestName, uiText("你的称呼", "Your name"), tokens)
            ActionButton(uiText("保存称呼", "Save your name"), false, tokens) { actions.onSaveGuestDisplayName(guestName.value) }
        }
        if (uiState.accountMode != AccountMode.Guest) ActionButton(uiText("初次见面", "First meeting"), false, tokens, onClick = actions.onOpenFirstMeeting)
        RegistrationStatusNotice(uiState.accountSaveStatus, tokens)
    }
}
