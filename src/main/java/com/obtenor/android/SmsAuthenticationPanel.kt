package com.obtenor.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier

/**
 * Sign-in (or, in registerMode, registration) by an SMS code: the mobile number, the code, the
 * consent, then "send code" (waits out the countdown) and "verify". A number not yet registered
 * becomes an account once verified.
 */
@Composable
internal fun SmsAuthenticationPanel(uiState: AccountUiState, actions: AccountUiActions, tokens: AppThemeTokens, registerMode: Boolean) {
    val phone = rememberSaveable { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val consent = remember { mutableStateOf(false) }
    val seconds = uiState.smsCodeCountdownSeconds
    SectionTitle(
        if (registerMode) uiText("手机号注册", "Register by SMS") else uiText("短信验证码登录", "SMS code sign-in"),
        uiText("未注册的手机号验证后将自动创建账号", "New phone numbers create an account after verification"),
        tokens,
    )
    InputField(phone, uiText("手机号码", "Mobile number"), tokens)
    InputField(code, uiText("短信验证码", "SMS code"), tokens)
    LoginTermsConsentRow(consent, tokens)
    CompactRow {
        ActionButton(verificationCountdownText(seconds, uiText("发送验证码", "Send code")), false, tokens, Modifier.weight(1f)) {
            if (seconds == 0 && !uiState.isRequestingRegistrationCode) actions.onRequestSmsAuthCode(phone.value.trim(), consent.value)
        }
        ActionButton(uiText("验证", "Verify"), true, tokens, Modifier.weight(1f)) {
            if (!uiState.isLoggingInAccount) actions.onConfirmSmsAuthCode(phone.value.trim(), code.value.trim(), consent.value)
        }
    }
}
