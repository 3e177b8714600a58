/*
 * Runs the password-reset, account-security and daily-points flows for the UI. Each flow checks
 * its input, sets a busy flag and bilingual status text, then calls the runtime client in a
 * viewModelScope coroutine. Before launching, each network path captures the owner key from
 * chatOwnerKey() and accountDataGeneration, and compares them again when the response arrives;
 * results that belong to an earlier account or data generation are dropped. Sending a reset code
 * and confirming a reset share isRequestingPasswordReset, so only one of them runs at a time. A
 * successful daily touch leads into refreshEngagement, which reloads the summary and the ledger
 * together.
 */
package com.obtenor.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.launch

class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    private val runtimeClient = RuntimeClient()

    /**
     * Holds the "date:userId" key of the last daily touch attempt, so repeated calls on the same
     * day for the same user send only one request until a failure clears the key.
     */
    private var lastDailyEngagementTouchKey: String? = null
    /**
     * Callbacks capture this value before launching and ignore their response if it no longer
     * matches when the response arrives.
     */
    private var accountDataGeneration = 0L
    fun requestPasswordResetCode(identifier: String) {
        val value = identifier.trim()
        // A blank identifier only sets the prompt. This check comes before the busy guard, so the
        // prompt still appears while a request is in flight.
        if (value.isBlank()) {
            accountSaveStatus = uiText("请输入用户名、邮箱或手机号。", "Enter your username, email or mobile number.")
            return
        }
        // Drops a second tap while a reset request or reset confirmation is running. The coroutine
        // clears the flag after either outcome.
        if (isRequestingPasswordReset) return
        // Decided before the call, so the success text mentions SMS for a mainland mobile
        // identifier and email for anything else.
        val delayedSms = isMainlandMobileIdentifier(value)
        isRequestingPasswordReset = true
        accountSaveStatus = uiText("正在发送验证码...", "Sending the verification code...")
        viewModelScope.launch {
            runCatching { runtimeClient.requestPasswordResetCode(runtimeBaseUrl, value) }.onSuccess { response ->
                startVerificationCountdown("auth_password_reset", response.resendAfterSeconds)
                accountSaveStatus = if (delayedSms) {
                    uiText(
                        "重置验证码已发送，请检查短信。几分钟后仍未收到，请确认该手机号已绑定并通过验证。",
                        "Reset code sent by SMS. Still nothing after a few minutes? Make sure this mobile number is bound and verified."
                    )
                } else {
                    uiText("重置验证码已发送，请检查邮箱。几分钟后仍未收到，请确认该账号是否绑定了已验证邮箱。", "Reset code sent. Check your inbox. Still nothing after a few minutes? Make sure this account has a verified email.")
                }
            }.onFailure { error ->
                val throttleSeconds = verificationThrottleSeconds(error)
                // A positive throttle time from the error starts the same countdown, so a
                // rate-limited user still sees when a retry is allowed. The throttle message then
                // replaces the generic failure text.
                if (throttleSeconds > 0) {
                    startVerificationCountdown("auth_password_reset", throttleSeconds)
                }
                accountSaveStatus = if (throttleSeconds > 0) {
                    verificationThrottleMessage(error)
                } else {
                    accountSecurityErrorMessage(error, uiText("重置验证码发送失败。", "Could not send the reset code."))
                }
            }
            // Reached after either branch, because runCatching holds the error instead of throwing
            // it.
            isRequestingPasswordReset = false
        }
    }

    fun confirmPasswordReset(
        identifier: String,
        code: String,
        newPassword: String,
        confirmPassword: String
    ) {
        val normalizedIdentifier = identifier.trim()
        val normalizedCode = code.trim()
        if (normalizedIdentifier.isBlank()) {
            accountSaveStatus = uiText("请输入用户名、邮箱或手机号。", "Enter your username, email or mobile number.")
            return
        }
        // Requires exactly six digits after trimming: "012345" passes, while "12345" and "12 345"
        // fail.
        if (!normalizedCode.matches(Regex("^\\d{6}$"))) {
            accountSaveStatus = uiText("请输入 6 位验证码。", "Enter the 6-digit verification code.")
            return
        }
        // The password is not trimmed. "abcd1234" passes, but "abc 12345" fails because of the
        // space even though it has nine characters, and so does a leading space.
        if (newPassword.length < 8 || newPassword.any { it.isWhitespace() }) {
            accountSaveStatus = uiText(
                "密码至少 8 个字符，不能包含空格；不要求字母和数字组合。",
                "Password must be at least 8 characters and contain no spaces; letters and digits are not both required."
            )
            return
        }
        if (newPassword != confirmPassword) {
            accountSaveStatus = uiText("两次输入的密码不一致。", "The two passwords do not match.")
            return
        }
        if (isRequestingPasswordReset) return
        isRequestingPasswordReset = true
        accountSaveStatus = uiText("正在重置密码...", "Resetting password...")
        viewModelScope.launch {
            runCatching {
                runtimeClient.confirmPasswordReset(
                    runtimeBaseUrl,
                    normalizedIdentifier,
                    normalizedCode,
                    newPassword
                )
            }.onSuccess {
                // After a successful reset, a signed-in session is ended so the user signs in
                // again with the new password; guest mode has no session to end.
                if (!isGuestMode) logoutAccount()
                accountSaveStatus = uiText("密码已重置，请使用新密码登录。", "Password reset. Sign in with the new password.")
            }.onFailure { error ->
                accountSaveStatus = accountSecurityErrorMessage(error, uiText("密码重置失败。", "Password reset failed."))
            }
            isRequestingPasswordReset = false
        }
    }

    fun refreshAccountSecurity(
        loadAccountDataWhenVerified: Boolean = false,
        enforceVerificationGate: Boolean = true
    ) {
        // Guests and empty tokens return before any busy flag is set, so the UI never shows a
        // spinner for them.
        if (isGuestMode || accountAccessToken.isBlank()) return
        val ownerKey = chatOwnerKey()
        val dataGeneration = accountDataGeneration
        val account = currentAccount()
        accountSecurityBusy = true
        viewModelScope.launch {
            runCatching { runtimeClient.accountSecurity(runtimeBaseUrl, account) }
                .onSuccess { security ->
                    if (dataGeneration != accountDataGeneration || ownerKey != chatOwnerKey()) return@launch
                    accountSecurity = security
                    applyBackendMembershipState(security.membership)
                    // With the gate on, the decision goes to enforceAccountVerificationGate. With
                    // it off, the flags are set here without gating, and the status text is chosen
                    // by emailVerified and then by pendingEmail.
                    if (enforceVerificationGate) {
                        enforceAccountVerificationGate(security, ownerKey)
                    } else {
                        accountVerificationRequired = !security.emailVerified
                        // Falls back to the pending address when no email is set.
                        accountVerificationEmail = security.email.ifBlank { security.pendingEmail }
                        accountSecurityStatus = if (security.emailVerified) {
                            if (security.pendingEmail.isBlank()) {
                                uiText(
                                    "安全状态已同步，可继续使用音频、视频和社区功能。",
                                    "Security status is synced; audio, video and community remain available."
                                )
                            } else {
                                uiText(
                                    "新邮箱待验证；请求加载期间会话没有被中断。",
                                    "The new email still needs verification; the request completed without interrupting your session."
                                )
                            }
                        } else {
                            uiText(
                                "邮箱验证处理中，验证完成前 Chat Code 会保持登录状态。",
                                "Email verification is still in progress; Chat Code remains signed in until it completes."
                            )
                        }
                    }
                    // Memory, growth data and notices load only when the email is verified and the
                    // caller asked for them.
                    if (security.emailVerified && loadAccountDataWhenVerified) {
                        refreshMemoryAccess(forceRefresh = true)
                        refreshAccountGrowthData()
                        refreshSystemNotices(forceRefresh = true)
                    }
                }
                .onFailure { error ->
                    if (dataGeneration != accountDataGeneration || ownerKey != chatOwnerKey()) return@launch
                    // Checked in order: an account enforcement error goes to the gate first, then
                    // a 401 keeps the session instead of logging out, and any other error only
                    // shows a message.
                    if (accountV2EnforcementRequired(error)) {
                        enforceAccountVerificationGateFromAccountError(error, ownerKey)
                    } else if (error is RuntimeHttpException && error.statusCode == 401) {
                        applyAccountVerificationGateWithPreservedSession(
                            userId = ownerKey,
                            email = accountAccessToken.substringAfterLast('|').takeIf(String::isNotBlank),
                            status = uiText(
                                "验证请求返回登录错误，但会话没有被清除；请允许应用联网后重新评估，不能直接登出。",
                                "Verification requests returned an account error while your session was preserved. Retry after connectivity returns; it is never treated as a logout instance."
                            )
                        )
                    } else {
                        accountSecurityStatus = accountSecurityErrorMessage(error, uiText("安全状态同步失败。", "Security status sync failed."))
                    }
                }
            // Both busy flags are cleared once the request has finished, whichever branch ran.
            accountSecurityBusy = false
            accountVerificationPromptBusy = false
        }
    }

    fun touchDailyEngagement() {
        if (isMinorProtectionActive || isGuestMode || accountAccessToken.isBlank()) return
        val account = currentAccount()
        // The day boundary follows Asia/Shanghai time whatever the device's zone, so the key
        // changes at midnight there.
        val today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
        val attemptKey = "$today:${account.userId}"
        if (lastDailyEngagementTouchKey == attemptKey) return
        // The key is stored before the request, so calls made while it is in flight are
        // deduplicated too.
        lastDailyEngagementTouchKey = attemptKey
        val ownerKey = chatOwnerKey()
        val dataGeneration = accountDataGeneration
        viewModelScope.launch {
            runCatching { runtimeClient.touchDailyEngagement(runtimeBaseUrl, account) }
                .onSuccess {
                    // Points reload only if the same owner and data generation are still current.
                    if (dataGeneration == accountDataGeneration && ownerKey == chatOwnerKey()) {
                        refreshEngagement()
                    }
                }
                .onFailure { error ->
                    // Forget the key so a later call may retry, unless the session was rejected.
                    if (error !is RuntimeHttpException || error.statusCode != 401) {
                        // Clears the key only if it still belongs to this attempt, so a key set
                        // meanwhile for a newer day or user is kept. A 401 leaves the key in
                        // place, so there is no retry that day for that user.
                        if (lastDailyEngagementTouchKey == attemptKey) {
                            lastDailyEngagementTouchKey = null
                        }
                    }
                }
        }
    }

    fun refreshEngagement() {
        // Signed-out state clears the summary and ledger, so the previous account's points are not
        // shown.
        if (isGuestMode || accountAccessToken.isBlank()) {
            engagementSummary = null
            engagementLedger = emptyList()
            engagementStatus = uiText("登录后查看伴忆积分。", "Sign in to view Banivia Points.")
            return
        }
        val ownerKey = chatOwnerKey()
        val dataGeneration = accountDataGeneration
        val account = currentAccount()
        loadingEngagement = true
        viewModelScope.launch {
            runCatching {
                // Both requests run one after the other inside one runCatching; if either throws,
                // neither result is applied and the failure text is shown.
                runtimeClient.engagementSummary(runtimeBaseUrl, account) to
                    runtimeClient.engagementLedger(runtimeBaseUrl, account)
            }
                .onSuccess { readModels ->
                    if (dataGeneration != accountDataGeneration || ownerKey != chatOwnerKey()) return@launch
                    engagementSummary = readModels.first
                    engagementLedger = readModels.second
                    engagementStatus = uiText("积分不会被扣减，也不会过期。", "Points are never deducted or expired.")
                }
                .onFailure {
                    // A stale failure leaves the status of the current account unchanged.
                    if (dataGeneration != accountDataGeneration || ownerKey != chatOwnerKey()) return@launch
                    engagementStatus = uiText("积分服务暂时不可用。", "The points service is temporarily unavailable.")
                }
            // Cleared after both outcomes so the loading indicator stops.
            loadingEngagement = false
        }
    }

}
