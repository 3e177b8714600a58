/*
 * Runs the flows that bind a recovery email or a mobile number to the current account. Each
 * request method checks its input locally, marks the screen busy, and then calls the runtime
 * client in viewModelScope to send a verification code. Each confirm method sends back a 6-digit
 * code. An operation tag paired with a contact authorization token decides which request may
 * forward that token. All four methods share one busy flag and one message, and each launched
 * block clears the busy flag after either outcome.
 */
package com.obtenor.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AvatarViewModel(
    application: Application,
) : AndroidViewModel(application) {

    /**
     * It must be assigned before any launched block reads it. An early read throws inside
     * runCatching, so the user sees the failure message instead of a crash.
     */
    private lateinit var runtimeClient: RuntimeClient

    /**
     * The token below is forwarded only when this tag matches the flow that is asking for it.
     */
    private var contactAuthorizationOperation: String? = null
    private var contactAuthorizationToken: String? = null

    fun requestEmailBinding(email: String, currentPassword: String) {
        if (email.isBlank()) {
            setAccountSecurityMessage(uiText("请输入邮箱。", "Enter the email."))
            return
        }
        // If the operation is, for example, "phone_change", takeIf yields null and orEmpty turns
        // it into "". The blank check then stops the request with the re-verification message.
        val phoneToken = contactAuthorizationToken.takeIf {
            contactAuthorizationOperation == "email_bind" || contactAuthorizationOperation == "email_change"
        }.orEmpty()
        if (phoneToken.isBlank()) {
            setAccountSecurityMessage(uiText("请先完成手机号二次验证。", "Complete mobile re-verification first."))
            return
        }
        setAccountSecurityBusy(true)
        setAccountSecurityMessage(uiText("正在发送验证码...", "Sending verification code..."))
        viewModelScope.launch {
            runCatching {
                runtimeClient.requestEmailBinding(
                    baseUrl = getRuntimeBaseUrl(),
                    identity = currentAccount(),
                    email = email.trim(),
                    contactAuthorizationToken = phoneToken,
                )
            }.onSuccess { request ->
                startVerificationCountdown("email_bind", request.resendAfterSeconds)
                setAccountSecurityMessage(uiText("验证码已发送到 ${request.value}。", "Verification code sent to ${request.value}."))
            }.onFailure { error ->
                verificationThrottleSeconds(error).takeIf { it > 0 }?.let {
                    startVerificationCountdown("email_bind", it)
                }
                setAccountSecurityMessage(
                    accountSecurityErrorMessage(error, uiText("发送验证码失败。", "Could not send the code.")),
                )
            }
            // This runs after both onSuccess and onFailure, so every outcome releases the busy
            // state.
            setAccountSecurityBusy(false)
        }
    }

    fun confirmEmailBinding(email: String, code: String) {
        // Only the trimmed code must be exactly six digits, so " 123456 " passes. The email is
        // only checked for being non-blank.
        if (email.isBlank() || !code.trim().matches(Regex("^\\d{6}$"))) {
            setAccountSecurityMessage(uiText("请输入邮箱和 6 位验证码。", "Enter the email and 6-digit code."))
            return
        }
        setAccountSecurityBusy(true)
        viewModelScope.launch {
            runCatching {
                runtimeClient.confirmEmailBinding(
                    baseUrl = getRuntimeBaseUrl(),
                    identity = currentAccount(),
                    email = email.trim(),
                    code = code.trim(),
                )
            }.onSuccess { status ->
                setAccountSecurityStatus(status)
                setAccountSecurityMessage(uiText("恢复邮箱已绑定并验证。", "Recovery email is bound and verified."))
            }.onFailure { error ->
                setAccountSecurityMessage(
                    accountSecurityErrorMessage(error, uiText("邮箱验证失败。", "Email verification failed.")),
                )
            }
            setAccountSecurityBusy(false)
        }
    }

    fun requestPhoneBinding(phone: String, currentPassword: String) {
        // The number must be 11 digits, starting with 1 and then 3 to 9. For example, 13812345678
        // passes and 12812345678 fails.
        if (!phone.trim().matches(Regex("^1[3-9]\\d{9}$"))) {
            setAccountSecurityMessage(uiText("请输入 11 位手机号。", "Enter an 11-digit mobile number."))
            return
        }
        // Unlike the email flow, a blank token is not rejected here. The request goes out with an
        // empty token unless the operation is "phone_change".
        val emailToken = contactAuthorizationToken.takeIf {
            contactAuthorizationOperation == "phone_change"
        }.orEmpty()
        setAccountSecurityBusy(true)
        setAccountSecurityMessage(uiText("正在发送短信验证码...", "Sending SMS verification code..."))
        viewModelScope.launch {
            runCatching {
                runtimeClient.requestPhoneBinding(
                    baseUrl = getRuntimeBaseUrl(),
                    identity = currentAccount(),
                    phone = phone.trim(),
                    contactAuthorizationToken = emailToken,
                )
            }.onSuccess { request ->
                startVerificationCountdown("phone_bind", request.resendAfterSeconds)
                setAccountSecurityMessage(uiText("验证码已发送到 ${request.value}。", "Verification code sent to ${request.value}."))
            }.onFailure { error ->
                verificationThrottleSeconds(error).takeIf { it > 0 }?.let {
                    startVerificationCountdown("phone_bind", it)
                }
                setAccountSecurityMessage(
                    accountSecurityErrorMessage(error, uiText("发送短信验证码失败。", "Could not send the SMS code.")),
                )
            }
            setAccountSecurityBusy(false)
        }
    }

    fun confirmPhoneBinding(phone: String, code: String) {
        // The phone and the code must both pass, using the same patterns as the request step.
        if (!phone.trim().matches(Regex("^1[3-9]\\d{9}$")) || !code.trim().matches(Regex("^\\d{6}$"))) {
            setAccountSecurityMessage(uiText("请输入 11 位手机号和 6 位验证码。", "Enter an 11-digit mobile number and the 6-digit code."))
            return
        }
        setAccountSecurityBusy(true)
        viewModelScope.launch {
            runCatching {
                runtimeClient.confirmPhoneBinding(
                    baseUrl = getRuntimeBaseUrl(),
                    identity = currentAccount(),
                    phone = phone.trim(),
                    code = code.trim(),
                )
            }.onSuccess { status ->
                setAccountSecurityStatus(status)
                setAccountSecurityMessage(uiText("已完成手机号验证，AI 生成服务已恢复。", "Mobile verification is complete. AI generation is available."))
                // This is called only on success, after the returned status has been applied.
                refreshAccountSecurity(true)
            }.onFailure { error ->
                setAccountSecurityMessage(
                    accountSecurityErrorMessage(error, uiText("手机号验证失败。", "Mobile number verification failed.")),
                )
            }
            setAccountSecurityBusy(false)
        }
    }

}
