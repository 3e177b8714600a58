/*
 * Handles invite-code registration and password sign-in for the app account. Each public method
 * checks minor protection and the input on the caller's thread, sets a busy flag and a status
 * text, and then launches a coroutine in viewModelScope that calls RuntimeClient. On success, the
 * returned identity goes to saveAccountIdentity. On failure, the exception message is matched
 * against known server codes to pick a Chinese and English status text. Sign-in takes a snapshot
 * of the server URL and the protection generation so that a reply arriving after either changes
 * can be dropped.
 */
package com.obtenor.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Login reads this value before its request and compares it after the reply. Any difference
     * discards both the success result and the failure result.
     */
    private var protectionGeneration = 0L
    /**
     * A single client instance serves every request this view model makes.
     */
    private val runtimeClient = RuntimeClient()

    fun registerInviteAccount(
        accountName: String,
        password: String,
        confirmPassword: String,
        inviteCode: String,
        termsAccepted: Boolean
    ) {
        // Minor protection blocks registration without setting any status message.
        if (isMinorProtectionActive) {
            return
        }
        // Without accepted terms the call returns silently. The same flag is later sent to the
        // server as consent.
        if (!termsAccepted) return
        // Field checks run before any busy flag is set, so a rejected form leaves the request
        // state unchanged.
        if (!validateRegistrationFields(accountName, password, confirmPassword, inviteCode)) {
            return
        }
        // This is set before the launch so it covers the whole request. Login checks it and
        // refuses to start while registration is running.
        isRegisteringAccount = true
        setAccountSaveStatus(uiText("正在使用邀请码注册账号...", "Registering with invite code..."))
        viewModelScope.launch {
            runCatching {
                // The account name and invite code are trimmed, but the password is sent exactly
                // as typed.
                runtimeClient.registerInviteAccount(
                    baseUrl = runtimeBaseUrl,
                    accountId = accountName.trim(),
                    password = password,
                    inviteCode = inviteCode.trim(),
                    deviceId = stableAndroidDeviceId(),
                    deviceName = androidDeviceName(),
                    consent = termsAccepted,
                )
            }.onSuccess { identity ->
                saveAccountIdentity(
                    userId = identity.userId,
                    memoryScope = identity.memoryScope,
                    sessionId = identity.sessionId,
                    accessToken = identity.accessToken,
                    policyUpdateRequired = identity.policyUpdateRequired,
                    loginConsentRecorded = identity.loginConsentRecorded
                )
                setAccountSaveStatus(
                    uiText(
                        "注册成功，已保存为当前 App 账号。",
                        "Account created and saved on this app."
                    )
                )
            }.onFailure {
                // The exception message is treated as a server error code. For example,
                // "password_too_short" maps to the 8-character hint. An unlisted code such as
                // "rate_limited" falls to the else branch as "Registration failed: rate_limited",
                // or as the retry hint when the message is null.
                val reason = when (it.message) {
                    "account_already_exists" -> uiText(
                        "该用户名已存在，请换一个用户名。",
                        "This username already exists."
                    )
                    "password_too_short" -> uiText(
                        "密码至少 8 个字符；不要求字母和数字组合。",
                        "Password must be at least 8 characters; letters and digits are not both required."
                    )
                    "password_matches_account" -> uiText(
                        "密码不能和用户名相同。",
                        "Password cannot match the username."
                    )
                    "password_contains_whitespace" -> uiText(
                        "密码不能包含空格。",
                        "Password cannot contain spaces."
                    )
                    "password_too_common" -> uiText(
                        "这个密码太常见，请换一个更难猜的密码。",
                        "This password is too common. Choose one that is harder to guess."
                    )
                    "numeric_account_name_not_allowed" -> uiText(
                        "用户名不能全部为数字；手机号请使用手机号注册。",
                        "A username cannot contain digits only. Use phone registration for a mobile number."
                    )
                    "invite_code_required" -> uiText("请输入内测邀请码。", "Enter the beta invite code.")
                    "invalid_invite_code" -> uiText("邀请码无效，请核对后重试。", "Invite code is invalid.")
                    "invite_registration_unconfigured" ->
                        uiText("服务端尚未配置内测邀请码，请联系测试负责人。", "Invite registration is not configured on the server.")
                    else -> uiText(
                        "注册失败：${it.message ?: "请稍后重试"}",
                        "Registration failed: ${it.message ?: "try again later"}"
                    )
                }
                // Every failure ends with a visible status, including unknown codes.
                setAccountSaveStatus(reason)
            }
            // This runs after either branch, because runCatching keeps the exception from escaping
            // the launch block.
            isRegisteringAccount = false
        }
    }

    fun loginAccount(
        accountName: String,
        password: String,
        termsAccepted: Boolean
    ) {
        if (isMinorProtectionActive) {
            return
        }
        // A login, registration or code request already in flight turns this call into a no-op, so
        // a second tap does nothing.
        if (isLoggingInAccount || isRegisteringAccount || isRequestingRegistrationCode) return
        val safeAccountId = accountName.trim()
        // Both fields are trimmed, so surrounding spaces in the password are not sent. A password
        // made only of whitespace counts as blank.
        val safePassword = password.trim()
        if (safeAccountId.isBlank() || safePassword.isBlank()) {
            setAccountSaveStatus(
                uiText(
                    "请输入用户名和密码。",
                    "Enter username and password."
                )
            )
            return
        }
        isLoggingInAccount = true
        // These are snapshots taken before the launch. The coroutine compares them with the live
        // values once the server replies.
        val capturedBaseUrl = runtimeBaseUrl
        val capturedProtectionGeneration = protectionGeneration
        setAccountSaveStatus(uiText("正在登录账号...", "Signing in..."))
        viewModelScope.launch {
            runCatching {
                runtimeClient.loginAccount(
                    baseUrl = capturedBaseUrl,
                    accountId = safeAccountId,
                    password = safePassword,
                    deviceId = stableAndroidDeviceId(),
                    deviceName = androidDeviceName(),
                    consent = termsAccepted,
                )
            }.onSuccess { identity ->
                // Drop the result if the server or the protection state changed while signing in.
                if (capturedBaseUrl != runtimeBaseUrl ||
                    capturedProtectionGeneration != protectionGeneration ||
                    isMinorProtectionActive
                ) {
                    // Returning from the lambda skips saving, but isLoggingInAccount is still
                    // cleared below. For example, if runtimeBaseUrl switches from server A to
                    // server B mid-request, the identity from A is never saved.
                    return@onSuccess
                }
                saveAccountIdentity(
                    userId = identity.userId,
                    memoryScope = identity.memoryScope,
                    sessionId = identity.sessionId,
                    accessToken = identity.accessToken,
                    statusMessage = uiText("登录成功，正在同步。", "Signed in. Syncing account."),
                    policyUpdateRequired = identity.policyUpdateRequired,
                    loginConsentRecorded = identity.loginConsentRecorded
                )
            }.onFailure {
                // A failure is dropped on the same URL or generation change. Active protection
                // alone does not suppress it, so the failure reason is still shown.
                if (capturedBaseUrl != runtimeBaseUrl || capturedProtectionGeneration != protectionGeneration) {
                    return@onFailure
                }
                // Known server codes map to specific texts. Any other message is shown verbatim
                // after the sign-in failure prefix.
                setAccountSaveStatus(
                    when (it.message) {
                        "account_not_found" -> uiText(
                            "账号不存在，请先注册。",
                            "Account not found. Create an account first."
                        )
                        "invalid_password" -> uiText(
                            "密码不正确，请重新输入。",
                            "Password is incorrect."
                        )
                        "account_access_token_missing" -> uiText(
                            "登录未取得安全会话，请重新登录。",
                            "Sign-in did not return a security session. Sign in again."
                        )
                        "account_not_active" -> uiText(
                            "账号当前不可用，请联系测试负责人。",
                            "Account is not active."
                        )
                        "password_required" -> uiText("请输入密码。", "Enter password.")
                        else -> uiText(
                            "登录失败：${it.message ?: "请稍后重试"}",
                            "Sign-in failed: ${it.message ?: "try again later"}"
                        )
                    }
                )
            }
            // This is cleared after every outcome, including dropped replies, so a stale response
            // never leaves sign-in blocked.
            isLoggingInAccount = false
        }
    }
}
