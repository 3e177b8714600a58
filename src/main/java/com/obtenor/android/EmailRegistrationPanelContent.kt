/*
 * Draws the invite-code registration form over five MutableState holders that the caller owns.
 * Each field writes straight into its holder on every keystroke, and the register button reads all
 * of them at tap time. Whether that button is enabled, and what it says, depend on termsAccepted
 * and uiState.isRegisteringAccount. The outcome returns through uiState.accountSaveStatus, which
 * is shown below the button.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Field values live in state owned by the caller, so they survive this panel recomposing. The
 * panel itself does no checking: every value goes to onRegisterInviteAccount exactly as typed.
 */
@Composable
internal fun EmailRegistrationPanelContent(
    tokens: AppThemeTokens,
    uiState: AccountUiState,
    actions: AccountUiActions,
    accountName: MutableState<String>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    inviteCode: MutableState<String>,
    termsAccepted: MutableState<Boolean>
) {
    // Padding of 14dp is applied inside this column, so the caller's container provides no inner
    // spacing.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        SectionTitle(
            uiText("注册新账号", "Create Account"),
            uiText(
                "内测阶段使用邀请码注册，邮箱或手机可在后续版本中绑定。",
                "Use a beta invite code now. Email or phone binding can be added later."
            ),
            tokens
        )
        // Each field's change lambda replaces the whole holder value, so the holder always equals
        // the text on screen.
        SoftInputField(
            accountName.value,
            { accountName.value = it },
            uiText("用户名", "Username"),
            tokens,
            placeholder = uiText("请输入用户名", "Enter username")
        )
        // Password and confirmation keep separate holders and are passed on in that order,
        // password first.
        SecretInputField(
            password.value,
            { password.value = it },
            uiText("密码", "Password"),
            tokens,
            placeholder = uiText("至少 8 个字符", "At least 8 characters")
        )
        SecretInputField(
            confirmPassword.value,
            { confirmPassword.value = it },
            uiText("确认密码", "Confirm password"),
            tokens,
            placeholder = uiText("再次输入密码", "Enter password again")
        )
        SoftInputField(
            inviteCode.value,
            { inviteCode.value = it },
            uiText("内测邀请码", "Beta invite code"),
            tokens,
            placeholder = uiText("请输入邀请码", "Enter invite code")
        )
        // Consent is read once per composition for the row. Ticking it writes termsAccepted, which
        // recomposes the row and enables the button below in the same pass.
        val consentAccepted = termsAccepted.value
        LoginTermsConsentRow(
            consentAccepted,
            { termsAccepted.value = it },
            tokens
        )
        // onClick reads each .value when tapped, so it sends the latest input rather than values
        // captured at composition.
        Button(
            onClick = {
                actions.onRegisterInviteAccount(
                    accountName.value,
                    password.value,
                    confirmPassword.value,
                    inviteCode.value,
                    termsAccepted.value
                )
            },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = termsAccepted.value && !uiState.isRegisteringAccount,
            shape = ContinuousRoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = tokens.inverse, contentColor = tokens.inverseText)
        ) {
            // Label switches to "Registering" for the same period the button is disabled.
            Text(
                uiText(
                    if (uiState.isRegisteringAccount) "注册中" else "使用邀请码注册",
                    if (uiState.isRegisteringAccount) "Registering" else "Register with invite code"
                ),
                fontWeight = FontWeight.Bold
            )
        }
        // Whatever the last registration attempt left in accountSaveStatus is rendered here
        // through RegistrationStatusNotice.
        RegistrationStatusNotice(uiState.accountSaveStatus, tokens)
        // The beta note is drawn at 78% of the muted colour's alpha so that it sits below the
        // status notice.
        Text(
            uiText(
                "邀请码仅用于控制内测名额，不会替代后续账号绑定。",
                "Invite codes only control beta access and do not replace future account binding."
            ),
            color = tokens.muted.copy(alpha = 0.78f),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
