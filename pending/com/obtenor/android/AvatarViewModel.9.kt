/*
 * Runs SMS sign-in: it requests a verification code, confirms it, and keeps per-key resend
 * cooldowns that are stored in shared preferences under keys prefixed "verification_deadline_".
 * Requesting and confirming both check input locally and refuse to start while another account
 * operation is running. Before launching, each takes a snapshot of runtimeBaseUrl (and, for
 * confirmation, protectionGeneration) and applies the result only if those still match, so late
 * replies after a server switch are dropped. A once-per-second ticker refreshes countdown time and
 * prunes expired deadlines from memory and preferences. Status text is set through
 * accountSaveStatus as a Chinese/English pair.
 */
package com.obtenor.android

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A confirmation result is applied only if this counter still has the value captured when the
     * request started.
     */
    private var protectionGeneration = 0L
    val prefs = application.getSharedPreferences("avatar_code_mobile", Context.MODE_PRIVATE)
    val runtimeClient = RuntimeClient()
    /**
     * At most one ticker runs at a time: the isActive check in startVerificationCountdownTicker
     * returns early while this job is alive.
     */
    private var verificationCountdownTicker: Job? = null

    /**
     * Does nothing if a ticker is already running or no deadline lies in the future. Each second
     * it sets verificationCountdownNow to the current time, then removes deadlines at or before
     * now from both preferences and the in-memory map. For example, a single "auth_sms" deadline
     * 30 s ahead ticks about 30 times, is then removed, and the loop ends.
     */
    private fun startVerificationCountdownTicker() {
        if (verificationCountdownTicker?.isActive == true) return
        if (verificationDeadlines.values.none { it > System.currentTimeMillis() }) return
        verificationCountdownTicker = viewModelScope.launch {
            while (true) {
                delay(1_000)
                val now = System.currentTimeMillis()
                verificationCountdownNow = now
                val expired = verificationDeadlines.filterValues { it <= now }.keys
                if (expired.isNotEmpty()) {
                    val editor = prefs.edit()
                    expired.forEach { key -> editor.remove("verification_deadline_$key") }
                    editor.apply()
                    verificationDeadlines = verificationDeadlines - expired
                }
                // Returning ends the coroutine, so the job becomes inactive and a later call can
                // start a fresh ticker.
                if (verificationDeadlines.isEmpty()) return@launch
            }
        }
    }

    /**
     * Stored values that are not numbers are skipped. Entries whose deadline has already passed
     * are deleted from preferences and left out of the result, so only future deadlines come back.
     * For example, a stored deadline of 1000 read when the clock is 2000 is removed.
     */
    private fun readStoredVerificationDeadlines(): Map<String, Long> {
        val allEntries = prefs.all
        val stored = allEntries
            .filterKeys { it.startsWith("verification_deadline_") }
            .mapNotNull { (key, value) ->
                val name = key.removePrefix("verification_deadline_")
                (value as? Number)?.toLong()?.let { name to it }
            }
            .toMap()
        val active = stored.filterValues { it > System.currentTimeMillis() }
        val expired = stored.keys - active.keys
        if (expired.isNotEmpty()) {
            val editor = prefs.edit()
            expired.forEach { key -> editor.remove("verification_deadline_$key") }
            editor.apply()
        }
        return active
    }

    /**
     * Callers must pass a number and consent. The request is blocked while minor protection is
     * active, while any sign-in step is busy, or while the "auth_sms" cooldown is still running.
     */
    fun requestSmsAuthenticationCode(phone: String, termsAccepted: Boolean) {
        if (isMinorProtectionActive) return
        val normalized = phone.trim()
        // The number must be exactly 11 digits, start with 1 and have 3–9 as its second digit.
        // 13812345678 passes; 12812345678 fails.
        if (!normalized.matches(Regex("^1[3-9]\\d{9}$"))) {
            accountSaveStatus = uiText(
                "请输入正确的 11 位中国大陆手机号。",
                "Enter a valid 11-digit mainland China mobile number."
            )
            return
        }
        if (!termsAccepted) {
            accountSaveStatus = uiText(
                "请先阅读并同意相关协议后再注册或登录。",
                "Accept the terms before continuing."
            )
            return
        }
        // This busy check is the same one confirmSmsAuthenticationCode uses, so a send and a
        // confirm never overlap.
        if (isRequestingRegistrationCode || isLoggingInAccount || isRegisteringAccount) return
        if (verificationCountdownSeconds("auth_sms") > 0) return
        isRequestingRegistrationCode = true
        // Captured now so that a reply arriving after the base URL changes is ignored instead of
        // updating state for another server.
        val requestedBaseUrl = runtimeBaseUrl
        accountSaveStatus = uiText("正在发送短信验证码...", "Sending SMS verification code...")
        viewModelScope.launch {
            runCatching {
                runtimeClient.requestSmsAuthCode(
                    baseUrl = requestedBaseUrl,
                    phone = normalized,
                    deviceId = stableAndroidDeviceId(),
                    deviceName = androidDeviceName()
                )
            }.onSuccess { result ->
                if (requestedBaseUrl == runtimeBaseUrl && isGuestMode) {
                    // Records which number the code went to and starts the resend cooldown for the
                    // number of seconds the server returned.
                    smsAuthCodeSentTo = normalized
                    startVerificationCountdown("auth_sms", result.resendAfterSeconds)
                    accountSaveStatus =
                        if (result.value == "registration") {
                            uiText(
                                "验证码已发送，验证后将创建账号。",
                                "Code sent. Verification will create your account."
                            )
                        } else {
                            uiText(
                                "验证码已发送，验证后将登录账号。",
                                "Code sent. Verification will sign you in."
                            )
                        }
                }
            }.onFailure { failure ->
                if (requestedBaseUrl == runtimeBaseUrl && isGuestMode) {
                    // A positive value means the server is throttling. The same "auth_sms"
                    // cooldown starts, so the send button stays locked for that long.
                    val seconds = verificationThrottleSeconds(failure)
                    if (seconds > 0) startVerificationCountdown("auth_sms", seconds)
                    accountSaveStatus =
                        if (seconds > 0) {
                            verificationThrottleMessage(failure)
                        } else if (failure.message?.contains("sms_send_failed") == true) {
                            uiText(
                                "短信发送失败，请稍后重试。",
                                "SMS delivery failed. Try again later."
                            )
                        } else {
                            uiText(
                                "验证码发送失败：${failure.message ?: "请稍后重试"}",
                                "Could not send code: ${failure.message ?: "try again later"}"
                            )
                        }
                }
            }
            // Reset on every outcome, including discarded ones, so the busy guard cannot stick.
            isRequestingRegistrationCode = false
        }
    }

    /**
     * Requires a valid number and a six-digit code such as "042917". On success, the returned
     * account is saved only if the server, the protection generation and the minor-protection
     * state all still match what they were at launch.
     */
    fun confirmSmsAuthenticationCode(phone: String, code: String, termsAccepted: Boolean) {
        if (isMinorProtectionActive) return
        val normalizedPhone = phone.trim()
        val normalizedCode = code.trim()
        if (!normalizedPhone.matches(Regex("^1[3-9]\\d{9}$")) ||
            !normalizedCode.matches(Regex("^\\d{6}$"))
        ) {
            accountSaveStatus = uiText(
                "请输入正确的手机号和 6 位验证码。",
                "Enter a valid mobile number and 6-digit code."
            )
            return
        }
        if (!termsAccepted) {
            accountSaveStatus = uiText(
                "请先阅读并同意相关协议后再注册或登录。",
                "Accept the terms before continuing."
            )
            return
        }
        if (isRegisteringAccount || isLoggingInAccount || isRequestingRegistrationCode) return
        val requestedBaseUrl = runtimeBaseUrl
        // Compared again after the network call. If the generation changed in the meantime, both
        // success and failure results are discarded.
        val requestedProtectionGeneration = protectionGeneration
        isRegisteringAccount = true
        accountSaveStatus = uiText("正在验证并登录...", "Verifying and signing in...")
        viewModelScope.launch {
            runCatching {
                runtimeClient.confirmSmsAuthCode(
                    baseUrl = requestedBaseUrl,
                    phone = normalizedPhone,
                    code = normalizedCode,
                    deviceId = stableAndroidDeviceId(),
                    deviceName = androidDeviceName(),
                    registrationConsentGranted = termsAccepted
                )
            }.onSuccess { account ->
                if (requestedBaseUrl == runtimeBaseUrl &&
                    requestedProtectionGeneration == protectionGeneration &&
                    !isMinorProtectionActive
                ) {
                    // Persists the session and consent flags returned by the server. This is the
                    // only place in this flow that signs the user in.
                    saveAccountIdentity(
                        userId = account.userId,
                        memoryScope = account.memoryScope,
                        sessionId = account.sessionId,
                        accessToken = account.accessToken,
                        policyUpdateRequired = account.policyUpdateRequired,
                        loginConsentRecorded = account.loginConsentRecorded
                    )
                    accountSaveStatus = uiText(
                        "手机号验证完成，已登录账号。",
                        "Mobile verification complete. You are signed in."
                    )
                }
            }.onFailure { failure ->
                if (requestedBaseUrl == runtimeBaseUrl &&
                    requestedProtectionGeneration == protectionGeneration
                ) {
                    // Known server error codes map to specific messages. Any other failure shows
                    // its raw message, or a retry hint if there is no message.
                    accountSaveStatus = when (failure.message) {
                        "verification_code_expired" -> uiText(
                            "验证码已过期，请重新获取。",
                            "The verification code expired. Request a new one."
                        )
                        "invalid_verification_code" -> uiText(
                            "验证码不正确。",
                            "The verification code is incorrect."
                        )
                        "verification_attempts_exceeded" -> uiText(
                            "验证码尝试次数过多，请重新获取。",
                            "Too many attempts. Request a new code."
                        )
                        "registration_consent_required" -> uiText(
                            "请先阅读并同意相关协议后再注册或登录。",
                            "Accept the terms before continuing."
                        )
                        else -> uiText(
                            "验证失败：${failure.message ?: "请稍后重试"}",
                            "Verification failed: ${failure.message ?: "try again later"}"
                        )
                    }
                }
            }
            // Cleared even when the result was discarded, so later confirmations are not blocked.
            isRegisteringAccount = false
        }
    }

}
