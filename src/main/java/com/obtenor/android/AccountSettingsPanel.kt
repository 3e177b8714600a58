/*
 * Builds the settings page from the account mode, the chosen AccountSettingsSection and the view
 * model's security state. A guest gets two cards and the function returns early. Otherwise a row
 * of filter chips, one per AccountSettingsSection entry, reports taps through onSectionChange,
 * while the caller owns the selected section. One card then shows the chosen section's form, whose
 * fields are remembered locally and whose buttons call the view model directly. Code requests are
 * gated by isAccountSecurityBusy and by a per-purpose countdown key such as "phone_bind", which
 * also supplies the button's label.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The account settings page. A guest sees only the way in: sign in or register, or restore an
 * account in its deletion waiting period. A signed-in
 * account picks a sub-section: security (display name, contact authorization, phone and e-mail
 * binding), sync, minor protection, privacy lock, or deletion; log out closes the page.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AccountSettingsPanel(
    section: AccountSettingsSection,
    onSectionChange: (AccountSettingsSection) -> Unit,
    uiState: AccountUiState,
    model: AvatarViewModel,
    tokens: AppThemeTokens,
    onAccountLogin: () -> Unit,
    onRegisterAccount: () -> Unit,
    onSyncAccount: () -> Unit,
    onToggleBackgroundSync: () -> Unit,
    onLogoutAccount: () -> Unit,
) {
    // Everything sits in one Column so that the guest branch can leave early through
    // return@Column.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    // Only Guest takes this branch; Registered and Admin both see the section chips.
    if (uiState.accountMode == AccountMode.Guest) {
        AccountCard(tokens) {
            SectionTitle(
                uiText("登录或注册", "Sign in or register"),
                uiText("登录后记忆、目标和提醒会同步到你的账号。", "Sign in to keep memory, goals and reminders in your account."),
                tokens,
            )
            CompactRow {
                ActionButton(uiText("登录", "Sign in"), true, tokens, Modifier.weight(1f), onAccountLogin)
                ActionButton(uiText("注册", "Register"), false, tokens, Modifier.weight(1f), onRegisterAccount)
            }
            // accountSaveStatus appears under the buttons, so the result of a sign-in or
            // registration attempt shows here.
            Text(uiState.accountSaveStatus, color = tokens.muted, style = MaterialTheme.typography.bodySmall)
        }
        AccountCard(tokens) {
            // These fields use plain remember, not rememberSaveable. They empty out when the card
            // leaves composition or the activity is recreated.
            val accountName = remember { mutableStateOf("") }
            val password = remember { mutableStateOf("") }
            SectionTitle(
                uiText("撤销注销", "Cancel deletion"),
                uiText("待注销期内，用账号和密码恢复账号。", "Within the waiting period, restore the account with its name and password."),
                tokens,
            )
            InputField(accountName, uiText("用户名", "Username"), tokens)
            SecretInputField(password.value, { password.value = it }, uiText("密码", "Password"), tokens)
            // Both fields go to cancelAccountDeletion as typed. Nothing here checks them for
            // blanks.
            ActionButton(uiText("恢复账号", "Restore account"), false, tokens) { model.cancelAccountDeletion(accountName.value, password.value) }
        }
        // Ends the Column lambda, so a guest never sees the chips, the section card or log out.
        return@Column
    }
    // The chips follow enum order, and FlowRow wraps them onto a new line when they don't fit.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is selected when it equals section. A tap only calls onSectionChange, so the
        // highlight moves once the caller passes the new section back in.
        AccountSettingsSection.entries.forEach { entry ->
            FilterChip(entry == section, { onSectionChange(entry) }, label = {
                Text(
                    when (entry) {
                        // The when is an expression over every entry, so a new
                        // AccountSettingsSection entry fails to compile until it gets a label
                        // here.
                        AccountSettingsSection.Security -> uiText("安全", "Security")
                        AccountSettingsSection.Sync -> uiText("同步", "Sync")
                        AccountSettingsSection.MinorProtection -> uiText("未成年人模式", "Minor mode")
                        AccountSettingsSection.PrivacyLock -> uiText("隐私锁", "Privacy lock")
                        AccountSettingsSection.Deletion -> uiText("注销", "Deletion")
                    },
                )
            })
        }
    }
    // A null status means none has been loaded yet. The masked phone and e-mail then read as not
    // bound.
    val security = model.accountSecurityStatus
    // busy is read once per composition and gates the code-request buttons and deletion below.
    val busy = model.isAccountSecurityBusy
    AccountCard(tokens) {
        when (section) {
            AccountSettingsSection.Security -> {
                // The name field is seeded from the profile only when this branch first composes.
                // remember has no key, so a profile that loads later does not refill it.
                val displayName = remember { mutableStateOf(model.accountProfile?.displayName.orEmpty()) }
                val phone = remember { mutableStateOf("") }
                val phoneCode = remember { mutableStateOf("") }
                val email = remember { mutableStateOf("") }
                val authorizationCode = remember { mutableStateOf("") }
                val emailCode = remember { mutableStateOf("") }
                // ifBlank turns an empty masked value into null, so both a missing status and a
                // blank value fall through to the "not bound" text.
                SectionTitle(
                    uiText("账号安全", "Account security"),
                    uiText(
                        "手机：${security?.phoneMasked?.ifBlank { null } ?: "未绑定"} · 邮箱：${security?.emailMasked?.ifBlank { null } ?: "未绑定"}",
                        "Phone: ${security?.phoneMasked?.ifBlank { null } ?: "not bound"} · Email: ${security?.emailMasked?.ifBlank { null } ?: "not bound"}",
                    ),
                    tokens,
                )
                InputField(displayName, uiText("昵称", "Display name"), tokens)
                ActionButton(uiText("保存昵称", "Save display name"), false, tokens) { model.saveAccountDisplayName(displayName.value) }
                InputField(phone, uiText("新手机号", "New mobile number"), tokens)
                CompactRow {
                    // The label comes from the "phone_bind" countdown. A tap does nothing while
                    // busy or while that countdown is above zero, and the second argument is
                    // passed as empty text.
                    ActionButton(model.verificationCountdownLabel("phone_bind", uiText("获取短信验证码", "Get SMS code")), false, tokens, Modifier.weight(1f)) {
                        if (!busy && model.verificationCountdownSeconds("phone_bind") == 0) model.requestPhoneBinding(phone.value, "")
                    }
                    // Confirming is not gated by busy or by the countdown. It sends whatever
                    // number and code are typed.
                    ActionButton(uiText("绑定手机号", "Bind phone"), true, tokens, Modifier.weight(1f)) { model.confirmPhoneBinding(phone.value, phoneCode.value) }
                }
                InputField(phoneCode, uiText("短信验证码", "SMS code"), tokens)
                InputField(email, uiText("邮箱", "Email"), tokens)
                CompactRow {
                    // Contact authorization uses the "email_bind" purpose with the typed e-mail.
                    // Its confirm step takes the code typed into authorizationCode.
                    ActionButton(uiText("手机号授权", "Authorize by phone"), false, tokens, Modifier.weight(1f)) {
                        model.requestContactAuthorization("email_bind", email.value)
                    }
                    ActionButton(uiText("确认授权", "Confirm"), false, tokens, Modifier.weight(1f)) {
                        model.confirmContactAuthorization("email_bind", email.value, authorizationCode.value)
                    }
                }
                InputField(authorizationCode, uiText("授权验证码", "Authorization code"), tokens)
                // The authorization status line is drawn only while the model holds a non-null
                // message.
                model.contactAuthorizationStatus?.let { Text(it, color = tokens.muted, style = MaterialTheme.typography.bodySmall) }
                CompactRow {
                    // Same gate as the phone button, keyed on "email_bind". The code typed into
                    // emailCode goes to confirmEmailBinding.
                    ActionButton(model.verificationCountdownLabel("email_bind", uiText("获取邮箱验证码", "Get email code")), false, tokens, Modifier.weight(1f)) {
                        if (!busy && model.verificationCountdownSeconds("email_bind") == 0) model.requestEmailBinding(email.value, "")
                    }
                    ActionButton(uiText("绑定邮箱", "Bind email"), true, tokens, Modifier.weight(1f)) { model.confirmEmailBinding(email.value, emailCode.value) }
                }
                InputField(emailCode, uiText("邮箱验证码", "Email code"), tokens)
            }
            AccountSettingsSection.Sync -> {
                // A null lastSyncAt reads as "none". The device count is whatever uiState carries,
                // 0 when no sync status has been loaded.
                SectionTitle(
                    uiText("同步", "Sync"),
                    uiText(
                        "上次同步：${uiState.lastSyncAt ?: "暂无"} · 已绑定设备 ${uiState.boundDeviceCount} 台",
                        "Last sync: ${uiState.lastSyncAt ?: "none"} · ${uiState.boundDeviceCount} bound devices",
                    ),
                    tokens,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(uiText("后台同步提醒", "Background reminder sync"), Modifier.weight(1f), color = tokens.text)
                    // The Switch ignores the value it is handed and only calls the toggle. Its
                    // position follows uiState.backgroundSyncEnabled, so it moves only after the
                    // model changes.
                    Switch(uiState.backgroundSyncEnabled, { onToggleBackgroundSync() })
                }
                ActionButton(uiText("立即同步", "Sync now"), false, tokens, onClick = onSyncAccount)
            }
            AccountSettingsSection.MinorProtection -> MinorProtectionScreen(model, tokens, false)
            AccountSettingsSection.PrivacyLock -> PrivacyLockScreen(model, tokens)
            AccountSettingsSection.Deletion -> {
                val code = remember { mutableStateOf("") }
                val password = remember { mutableStateOf("") }
                SectionTitle(
                    uiText("注销账号", "Delete account"),
                    uiText("用短信验证码或当前密码确认；注销前有待注销期。", "Confirm with an SMS code or the current password; a waiting period comes first."),
                    tokens,
                )
                // Deletion codes have their own countdown key, "account_delete_code", so they
                // don't share a cooldown with the binding codes.
                ActionButton(model.verificationCountdownLabel("account_delete_code", uiText("获取注销验证码", "Get deletion code")), false, tokens) {
                    if (!busy && model.verificationCountdownSeconds("account_delete_code") == 0) model.requestAccountDeletionCode()
                }
                InputField(code, uiText("注销验证码", "Deletion code"), tokens)
                SecretInputField(password.value, { password.value = it }, uiText("当前密码", "Current password"), tokens)
                // Both the password and the code are sent, either of which may be empty. Only busy
                // blocks the request.
                ActionButton(uiText("申请注销", "Request deletion"), true, tokens) {
                    if (!busy) model.requestAccountDeletion(password.value, code.value)
                }
            }
        }
        // The model's security message shows under every section, including the minor-protection
        // and privacy-lock screens.
        model.accountSecurityMessage?.let { Text(it, color = tokens.muted, style = MaterialTheme.typography.bodySmall) }
    }
    // Log out sits outside the card, so it shows under every section but never for a guest.
    ActionButton(uiText("退出登录", "Log out"), false, tokens, onClick = onLogoutAccount)
}
}
