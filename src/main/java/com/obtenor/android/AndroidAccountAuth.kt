/*
 * Runs a sign-in screen with three forms: a phone number with a one-time code, an account ID with
 * a password, and a password reset. Field values live in local Compose state, while network work
 * goes to the callbacks, whose results come back through AccountSignInState (busy flags,
 * codeSentTo, countdowns, status). The phone flow has two steps: a send request first, then the
 * code field, which appears only once state.codeSentTo equals the phone being typed. AuthField and
 * AuthAction give every input and button the same look.
 */
package com.obtenor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AccountSignInScreen(
    state: AccountSignInState,
    tokens: AppThemeTokens,
    onRequestCode: (String, Boolean) -> Unit,
    onConfirmCode: (String, String, Boolean) -> Unit,
    onPasswordSignIn: (String, String, Boolean) -> Unit,
    onRequestResetCode: (String) -> Unit,
    onResetPassword: (String, String, String, String) -> Unit,
    onOpenPolicy: (Boolean) -> Unit,
    onNotNow: (() -> Unit)? = null
) {
    // Mode flags, phone, account ID and reset identifier use rememberSaveable, so they survive
    // recreation. Passwords, codes, consent and feedback use plain remember, so they start empty
    // again after recreation.
    var passwordMode by rememberSaveable { mutableStateOf(false) }
    var showingReset by rememberSaveable { mutableStateOf(false) }
    var phone by rememberSaveable { mutableStateOf("") }
    var accountId by rememberSaveable { mutableStateOf("") }
    var resetIdentifier by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var resetCode by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var consented by remember { mutableStateOf(false) }
    // Hides state.status until the user acts on this screen, so a status left over from earlier is
    // not shown on arrival.
    var showFeedback by remember { mutableStateOf(false) }
    var codeHelpVisible by remember { mutableStateOf(false) }
    // If a code went to 13800000000 and the user edits the number to anything else, this turns
    // false and the screen falls back to the send step.
    val codeSent = state.codeSentTo == phone && phone.isNotBlank()
    // Mainland mobile number: 11 digits starting with 13-19
    val mainlandPhone = phone.matches(Regex("^1[3-9]\\d{9}$"))
    val passwordReady = accountId.isNotBlank() && password.isNotBlank()
    // Readiness depends on the step. Password mode needs both fields. After a code is sent, it
    // needs a valid number and exactly 6 code digits. Before that, it needs a valid number and a
    // countdown at 0, so the send button stays disabled during the cooldown.
    val signInReady = when {
        passwordMode -> passwordReady
        codeSent -> mainlandPhone && code.length == 6
        else -> mainlandPhone && state.resendSeconds == 0
    }
    // Consent is needed in every mode, and any in-flight request (busy) blocks the main button.
    val canSend = consented && !state.busy && signInReady
    val focus = LocalFocusManager.current
    val scroll = rememberScrollState()
    // Every user-triggered request goes through here: it hides the keyboard, lets the resulting
    // status show, then calls the callback.
    fun action(run: () -> Unit) { focus.clearFocus(); showFeedback = true; run() }
    // Switching modes clears every secret field and the feedback, but keeps phone and accountId so
    // switching back does not lose them.
    fun modeChanged() {
        focus.clearFocus(); passwordMode = !passwordMode
        password = ""; code = ""; resetCode = ""; newPassword = ""; confirmPassword = ""; showFeedback = false
    }
    // Pre-fills the reset identifier with the account ID already typed. Unlike the other
    // transitions, it leaves focus as it is.
    fun openReset() { showingReset = true; resetIdentifier = accountId; showFeedback = false }
    fun backToSignIn() { focus.clearFocus(); showingReset = false; password = ""; code = ""; resetCode = ""; newPassword = ""; confirmPassword = ""; showFeedback = false }
    // Keyed on both mode flags, so every switch between forms scrolls back to the top.
    LaunchedEffect(passwordMode, showingReset) { scroll.scrollTo(0) }
    // safeDrawingPadding keeps content clear of system bars, and imePadding lifts it above the
    // keyboard.
    Box(Modifier.fillMaxSize().background(tokens.background).safeDrawingPadding().imePadding(), contentAlignment = Alignment.TopCenter) {
        Column(Modifier.widthIn(max = 480.dp).fillMaxSize().verticalScroll(scroll).padding(horizontal = 24.dp, vertical = 32.dp), verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.Start) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(if (showingReset) uiText("找回密码", "Reset password") else if (passwordMode) uiText("账号 ID 登录", "Account ID sign-in") else uiText("手机号登录", "Phone sign-in"), color = tokens.text, style = MaterialTheme.typography.headlineMedium)
                if (!passwordMode) Text(uiText("未注册的手机号验证后将自动创建账号", "New phone numbers create an account after verification"), color = tokens.muted, style = MaterialTheme.typography.bodyMedium)
            }
            Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                if (showingReset) {
                    AuthField(resetIdentifier, { resetIdentifier = it }, uiText("用户名、邮箱或手机号", "Username, email or mobile"), tokens, !state.busy)
                    // The secondary-styled request button is disabled during the reset cooldown
                    // and while the identifier is blank. Its label shows the countdown, or a
                    // working label while state.resetting is true.
                    AuthAction(if (state.resetting) uiText("处理中", "Working") else resendLabel(state.resetResendSeconds), tokens, !state.busy && state.resetResendSeconds == 0 && resetIdentifier.isNotBlank(), false) { action { onRequestResetCode(resetIdentifier.trim()) } }
                    // Non-digits are dropped and input is capped at 6, so pasting "12-34 56 78"
                    // leaves "123456".
                    AuthField(resetCode, { resetCode = it.filter { c -> c in '0'..'9' }.take(6) }, uiText("验证码", "Verification code"), tokens, !state.busy, KeyboardType.Number)
                    AuthField(newPassword, { newPassword = it }, uiText("新密码", "New password"), tokens, !state.busy, isPassword = true)
                    Text(uiText("至少 8 个字符，不含空格", "At least 8 characters, no spaces"), color = tokens.muted, style = MaterialTheme.typography.bodySmall)
                    AuthField(confirmPassword, { confirmPassword = it }, uiText("确认新密码", "Confirm new password"), tokens, !state.busy, isPassword = true)
                    // Example: newPassword "abcd1234" with the same confirmation and a 6-digit
                    // code passes. "abcd 1234" fails on the space, and "abc1234" fails at 7
                    // characters.
                    val resetReady = !state.busy && resetIdentifier.isNotBlank() && resetCode.length == 6 && newPassword.length >= 8 && newPassword.none(Char::isWhitespace) && newPassword == confirmPassword
                    // The confirmation is passed on as well, even though resetReady has already
                    // checked that it matches.
                    AuthAction(uiText("重置密码", "Reset password"), tokens, resetReady) { action { onResetPassword(resetIdentifier.trim(), resetCode, newPassword, confirmPassword) } }
                } else if (passwordMode) {
                    AuthField(accountId, { accountId = it }, uiText("账号 ID", "Account ID"), tokens, !state.busy)
                    AuthField(password, { password = it }, uiText("密码", "Password"), tokens, !state.busy, isPassword = true)
                } else {
                    // Keeps at most 11 digits. Any edit also clears the typed code and hides the
                    // old status, so a code is never confirmed against a different number.
                    AuthField(phone, { phone = it.filter { c -> c in '0'..'9' }.take(11); code = ""; showFeedback = false }, uiText("手机号", "Phone number"), tokens, !state.busy, KeyboardType.Phone)
                    if (codeSent) AuthField(code, { code = it.filter { c -> c in '0'..'9' }.take(6) }, uiText("6 位验证码", "6-digit code"), tokens, !state.busy, KeyboardType.Number)
                }
                if (!showingReset) {
                    // Progress labels win over everything else. In the phone flow before a code is
                    // sent, the button shows the send label or the cooldown; otherwise it says
                    // sign in.
                    val buttonText = if (state.signingIn) uiText("登录中", "Signing in") else if (state.sendingCode) uiText("发送中", "Sending") else if (!passwordMode && !codeSent) resendLabel(state.resendSeconds) else uiText("登录", "Sign in")
                    // The policy key becomes a Boolean: "privacy" gives true, and any other key
                    // gives false.
                    ConsentLine(consented, { consented = it }, tokens, !state.busy, onPolicy = { onOpenPolicy(it == "privacy") })
                    // canSend is checked again inside the click. The branch order is: password
                    // sign-in first, then code confirmation, then the code request.
                    AuthAction(buttonText, tokens, canSend) { if (canSend) action { if (passwordMode) onPasswordSignIn(accountId.trim(), password, consented) else if (codeSent) onConfirmCode(phone, code, consented) else onRequestCode(phone, consented) } }
                    // Shown only on the phone code step. The resend button has its own gate of
                    // consent, not busy, and the countdown at 0, separate from canSend.
                    if (!passwordMode && codeSent) FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.Top) {
                        TextButton({ action { onRequestCode(phone, consented) } }, enabled = consented && !state.busy && state.resendSeconds == 0, shape = CircleShape) { Text(resendLabel(state.resendSeconds), color = if (state.resendSeconds > 0) tokens.muted else tokens.inverse) }
                        TextButton({ codeHelpVisible = true }, shape = CircleShape) { Text(uiText("收不到验证码？", "Didn't get a code?"), color = tokens.muted) }
                    }
                    // Opening the reset form is blocked only while a request is in flight.
                    if (passwordMode) TextButton(::openReset, enabled = !state.busy, shape = CircleShape) { Text(uiText("忘记密码？", "Forgot password?"), color = tokens.muted) }
                }
                // A polite live region makes screen readers announce status changes without
                // interrupting.
                if (showFeedback && state.status.isNotBlank()) Text(state.status, Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite }, color = tokens.muted, style = MaterialTheme.typography.bodyMedium)
            }
            // The same button either leaves the reset form or switches between phone and account
            // ID, and it is disabled while busy.
            TextButton(if (showingReset) ::backToSignIn else ::modeChanged, Modifier.align(Alignment.CenterHorizontally).heightIn(min = 48.dp), enabled = !state.busy, shape = CircleShape) { Text(if (showingReset) uiText("返回登录", "Back to sign-in") else if (passwordMode) uiText("使用手机号登录", "Use phone number") else uiText("使用账号 ID 登录", "Use account ID"), color = tokens.inverse) }
            // Only shown when the caller supplies onNotNow, so the screen can be dismissible or
            // mandatory.
            if (onNotNow != null) TextButton(onNotNow, Modifier.align(Alignment.CenterHorizontally).heightIn(min = 48.dp), enabled = !state.busy, shape = CircleShape) { Text(uiText("暂不登录", "Not now"), color = tokens.muted) }
        }
    }
    // The help dialog only explains how codes are delivered. Closing it changes no sign-in state.
    if (codeHelpVisible) AlertDialog(onDismissRequest = { codeHelpVisible = false }, confirmButton = { TextButton({ codeHelpVisible = false }, shape = CircleShape) { Text(uiText("知道了", "OK")) } }, title = { Text(uiText("收不到验证码？", "Didn't get a code?")) }, text = { Text(uiText("若尚未配置短信渠道，请使用管理密钥引导登录；短信触达和接收需要后台配置支持，应用端不会虚构已发送。", "If SMS is not configured, use the admin secret bootstrap sign-in. SMS delivery and reception require backend support, and the app never fabricates a sent state.")) }, shape = ContinuousRoundedCornerShape(24.dp), containerColor = tokens.surface, titleContentColor = tokens.text, textContentColor = tokens.muted)
}
/**
 * A positive count gives a countdown label, so 42 shows "Retry in 42s". Zero or less gives the
 * request label.
 */
private fun resendLabel(seconds: Int): String = if (seconds > 0) uiText("$seconds 秒后重试", "Retry in ${seconds}s") else uiText("获取验证码", "Get code")
/**
 * Password fields mask their text and force the password keyboard, overriding keyboardType. Every
 * field is single-line with autocorrect off, and the IME action is Next.
 */
@Composable
private fun AuthField(value: String, onValueChange: (String) -> Unit, label: String, tokens: AppThemeTokens, enabled: Boolean, keyboardType: KeyboardType = KeyboardType.Text, isPassword: Boolean = false) { OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), enabled = enabled, label = { Text(label) }, visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None, keyboardOptions = KeyboardOptions(autoCorrect = false, keyboardType = if (isPassword) KeyboardType.Password else keyboardType, imeAction = ImeAction.Next), singleLine = true, shape = ContinuousRoundedCornerShape(16.dp), colors = OutlinedTextFieldDefaults.colors(focusedTextColor = tokens.text, unfocusedTextColor = tokens.text, focusedContainerColor = tokens.surface, unfocusedContainerColor = tokens.surface, focusedBorderColor = tokens.inverse, unfocusedBorderColor = tokens.border, cursorColor = tokens.inverse, focusedLabelColor = tokens.text, unfocusedLabelColor = tokens.muted)) }
/**
 * Primary buttons use the inverse colours and secondary ones the soft colours. Disabled buttons
 * look the same whichever style they have.
 */
@Composable
private fun AuthAction(label: String, tokens: AppThemeTokens, enabled: Boolean, primary: Boolean = true, onClick: () -> Unit) { Button(onClick, Modifier.heightIn(min = 48.dp), enabled = enabled, shape = CircleShape, colors = ButtonDefaults.buttonColors(containerColor = if (primary) tokens.inverse else tokens.soft, contentColor = if (primary) tokens.inverseText else tokens.text, disabledContainerColor = tokens.soft, disabledContentColor = tokens.muted), contentPadding = PaddingValues(horizontal = 28.dp, vertical = 12.dp)) { Text(label) } }
