/*
 * Renders the account sign-in card for guest onboarding. Two input fields and a consent row edit
 * drafts that the caller owns as MutableState. The login button reads those drafts only when it is
 * pressed and packs them into an AccountCredentialsInput for actions.onLogin. The second button
 * calls actions.onUseGuest and reads no draft.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.GuestOnboardingAccountCardItem(
    tokens: AppThemeTokens,
    uiState: AccountUiState,
    actions: AccountUiActions,
    userIdDraft: MutableState<String>,
    sessionIdDraft: MutableState<String>,
    loginTermsAccepted: MutableState<Boolean>
) {
    AccountCard(tokens) {
        InputField(userIdDraft, uiText("\u7528\u6237\u54c8\u5e0c ID", "User hash ID"), tokens)
        InputField(sessionIdDraft, uiText("\u4f1a\u8bdd ID", "Session ID"), tokens)
        LoginTermsConsentRow(loginTermsAccepted, tokens)
        CompactRow {
            // The values are read inside onClick, so they reflect the drafts at press time rather
            // than at composition. The terms flag is passed on as it stands and is not checked
            // here.
            ActionButton(
                label = uiText("\u767b\u5f55 \u70b9\u4e91", "Login CloudPoint"),
                highlighted = true,
                tokens = tokens,
                modifier = Modifier.weight(1f),
                onClick = {
                    actions.onLogin(
                        AccountCredentialsInput(
                            userId = userIdDraft.value,
                            sessionId = sessionIdDraft.value,
                            termsAccepted = loginTermsAccepted.value
                        )
                    )
                }
            )
            // Both buttons take weight 1f, so the row splits its width evenly between them.
            ActionButton(uiText("\u4e34\u65f6\u70b9\u4e91", "Try Local"), false, tokens, Modifier.weight(1f), actions.onUseGuest)
        }
    }
}
