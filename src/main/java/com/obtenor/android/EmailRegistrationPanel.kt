package com.obtenor.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * The invite-code registration form. The typed values live here (the password fields are not
 * saved across recreation) and EmailRegistrationPanelContent draws and sends them.
 */
@Composable
internal fun EmailRegistrationPanel(uiState: AccountUiState, actions: AccountUiActions, tokens: AppThemeTokens) {
    val accountName = rememberSaveable { mutableStateOf("") }
    val inviteCode = rememberSaveable { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val termsAccepted = remember { mutableStateOf(false) }
    EmailRegistrationPanelContent(tokens, uiState, actions, accountName, password, confirmPassword, inviteCode, termsAccepted)
}
