package com.obtenor.android

import androidx.compose.runtime.Composable

/**
 * The developer view of the account identity: the one in use, then drafts of the user ID, memory
 * scope and session; signing in sends the user ID with the session as its secret.
 */
@Composable
internal fun AccountIdentityPanel(
    userId: String,
    onUserIdChange: (String) -> Unit,
    memoryScope: String,
    onMemoryScopeChange: (String) -> Unit,
    sessionId: String,
    onSessionIdChange: (String) -> Unit,
    uiState: AccountUiState,
    actions: AccountUiActions,
    tokens: AppThemeTokens,
) {
    AccountCard(tokens) {
        SectionTitle(uiText("账号身份", "Account identity"), "${uiState.accountUserId} · ${uiState.accountMemoryScope} · ${uiState.accountSessionId}", tokens)
        SoftInputField(userId, onUserIdChange, uiText("用户 ID", "User ID"), tokens)
        SoftInputField(memoryScope, onMemoryScopeChange, uiText("记忆范围", "Memory scope"), tokens)
        SoftInputField(sessionId, onSessionIdChange, uiText("会话 ID", "Session ID"), tokens)
        ActionButton(uiText("登录", "Sign in"), true, tokens) { actions.onLogin(AccountCredentialsInput(userId, sessionId, uiState.legalRequiredAccepted)) }
    }
}
