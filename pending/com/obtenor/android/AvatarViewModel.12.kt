/*
 * Runs the account-profile and contact-change authorization flows. Each public action checks its
 * input first, then launches a coroutine in viewModelScope that calls RuntimeClient and reports
 * the outcome through UI setters. A contact change takes two steps: requestContactAuthorization
 * sends a code and records the operation and target with no token, then
 * confirmContactAuthorization stores the returned token. contactAuthorizationReady reports true
 * only once a non-blank token exists for the same operation. The refresh calls capture the URL or
 * owner key before launching and drop any response that arrives after it has changed.
 */
package com.obtenor.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlin.text.Regex

class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    private val runtimeClient = RuntimeClient()

    /**
     * The three fields below form one authorization record; they are set together on success and
     * cleared together by clearContactAuthorization.
     */
    private var contactAuthorizationOperation: String? = null

    private var contactAuthorizationTarget: String? = null

    private var contactAuthorizationToken: String? = null

    fun refreshAccessPolicy() {
        // Captured before launching so the check in onSuccess compares against the URL this
        // request actually used.
        val baseUrl = runtimeBaseUrl
        viewModelScope.launch {
            // There is no onFailure here, so a failed request leaves the previously set policy in
            // place.
            runCatching { runtimeClient.accessPolicy(baseUrl) }
                .onSuccess { policy ->
                    // Ignore the result if the runtime URL changed while the request was running.
                    if (baseUrl == runtimeBaseUrl) {
                        setRuntimeAccessPolicy(policy)
                    }
                }
        }
    }

    fun refreshAccountProfile() {
        // Guest mode never contacts the runtime; the profile is cleared at once.
        if (accountMode == AccountMode.Guest) {
            setAccountProfile(null)
            return
        }
        val ownerKey = chatOwnerKey()
        viewModelScope.launch {
            runCatching { runtimeClient.accountProfile(runtimeBaseUrl, currentAccount()) }
                .onSuccess { profile ->
                    // Ignore the result if the signed-in account changed meanwhile.
                    if (ownerKey == chatOwnerKey()) {
                        setAccountProfile(profile)
                    }
                }
        }
    }

    fun contactAuthorizationReady(operation: String): Boolean {
        // Example: after requestContactAuthorization("email", ...) alone the token is null, so
        // this returns false; after confirmContactAuthorization("email", ...) succeeds it returns
        // true for "email" but false for "phone".
        return !contactAuthorizationToken.isNullOrBlank() && contactAuthorizationOperation == operation
    }

    fun clearContactAuthorization() {
        contactAuthorizationToken = null
        contactAuthorizationOperation = null
        contactAuthorizationTarget = null
        setContactAuthorizationPhone(null)
        setContactAuthorizationStatus(null)
    }

    fun saveAccountDisplayName(displayName: String) {
        // Whitespace-only names stop here with no network call; the trimmed name is what gets
        // sent.
        if (displayName.trim().isBlank()) {
            setAccountSecurityMessage(uiText("请输入昵称。", "Enter a display name."))
            return
        }
        setAccountSecurityBusy(true)
        viewModelScope.launch {
            runCatching {
                runtimeClient.updateAccountProfile(
                    runtimeBaseUrl,
                    currentAccount(),
                    displayName.trim()
                )
            }
                .onSuccess {
                    setAccountProfile(it)
                    setAccountSecurityMessage(uiText("昵称已更新。", "Display name updated."))
                }
                .onFailure {
                    setAccountSecurityMessage(accountSecurityErrorMessage(it, uiText("昵称更新失败。", "Could not update display name.")))
                }
            // Reached after either the success or failure branch, because runCatching turns
            // exceptions into a failed result, so the busy flag is released either way.
            setAccountSecurityBusy(false)
        }
    }

    fun requestContactAuthorization(operation: String, target: String) {
        if (target.isBlank()) return
        // Key for the resend countdown; for example, operation "email" gives "contact_email".
        val challengeProduct = "contact_$operation"
        setAccountSecurityBusy(true)
        setContactAuthorizationStatus(uiText("正在向已验证手机号发送授权验证码...", "Sending an authorization code to the verified mobile number..."))
        viewModelScope.launch {
            runCatching {
                runtimeClient.requestContactChangeAuthorization(
                    runtimeBaseUrl,
                    currentAccount(),
                    operation,
                    target
                )
            }
                .onSuccess {
                    startVerificationCountdown(challengeProduct, it.resendAfterSeconds)
                    contactAuthorizationOperation = operation
                    contactAuthorizationTarget = target
                    // Sending a new code discards any previously confirmed token, so
                    // contactAuthorizationReady stays false until confirmation succeeds again.
                    contactAuthorizationToken = null
                    setContactAuthorizationPhone(it.value)
                    setContactAuthorizationStatus(uiText("授权验证码已发送到 ${it.value}。", "Authorization code sent to ${it.value}."))
                }
                .onFailure {
                    // A positive throttle value from the failure still starts the countdown,
                    // blocking an immediate retry; zero or less starts none.
                    val throttleSeconds = verificationThrottleSeconds(it)
                    if (throttleSeconds > 0) startVerificationCountdown(challengeProduct, throttleSeconds)
                    setContactAuthorizationStatus(accountSecurityErrorMessage(it, uiText("授权验证码发送失败。", "Could not send authorization code.")))
                }
            setAccountSecurityBusy(false)
        }
    }

    fun confirmContactAuthorization(operation: String, target: String, code: String) {
        // Only exactly six ASCII digits pass after trimming: " 123456 " passes, while "12345" or
        // "12 3456" fail without any request.
        if (!code.trim().matches(Regex("^\\d{6}$"))) {
            setContactAuthorizationStatus(uiText("请输入 6 位授权验证码。", "Enter the 6-digit authorization code."))
            return
        }
        setAccountSecurityBusy(true)
        viewModelScope.launch {
            runCatching {
                runtimeClient.confirmContactChangeAuthorization(
                    runtimeBaseUrl,
                    currentAccount(),
                    operation,
                    target,
                    code.trim()
                )
            }
                .onSuccess {
                    // Operation and target come from this call's arguments and are not compared
                    // with the values saved by requestContactAuthorization.
                    contactAuthorizationOperation = operation
                    contactAuthorizationTarget = target
                    contactAuthorizationToken = it.authorizationToken
                    setContactAuthorizationStatus(uiText("手机号授权已确认，可以发送新的联系方式验证码。", "Mobile authorization confirmed. You can request the new contact code now."))
                }
                .onFailure {
                    setContactAuthorizationStatus(accountSecurityErrorMessage(it, uiText("授权验证失败。", "Authorization verification failed.")))
                }
            setAccountSecurityBusy(false)
        }
    }

}
