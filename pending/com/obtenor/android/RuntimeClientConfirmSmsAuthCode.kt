package com.obtenor.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun RuntimeClient.confirmSmsAuthCode(
    phone: String,
    code: String,
    androidDeviceId: String,
    androidDeviceName: String,
    termsAccepted: Boolean,
    baseUrl: String,
): AccountIdentity = withContext(Dispatchers.IO) {
    // The app, consent and privacy-policy versions are constants sent with every confirmation.
    val payload = JSONObject()
        .put("phone", phone)
        .put("code", code)
        .put("device_id", androidDeviceId)
        .put("device_name", androidDeviceName)
        .put("platform", "android")
        .put("registration_source", "android")
        .put("app_version", "0.6.0")
        .put("terms_accepted", termsAccepted)
        .put("consent_version", "2026-10-01")
        .put("privacy_policy_version", "privacy-2026-10-26")
    val response = requestJson("POST", baseUrl, "/auth/sms-code/confirm", payload)
    // Throws with the server's error text, or "sms_code_confirm_failed", unless ok is true.
    if (!response.optBoolean("ok", false)) {
        error(response.optStringOrNull("error") ?: "sms_code_confirm_failed")
    }
    val account = response.optJSONObject("account")
    // There is no caller-supplied name to fall back on here, so a missing account or user_id
    // throws.
    val userId = account?.optStringOrNull("user_id") ?: error("sms_account_missing")
    // A policy update is needed if the server flags it, or if terms were accepted without current
    // login consent. Benefits need both acceptance and current consent.
    AccountIdentity(
        sessionId = "android-${androidDeviceId}",
        userId = userId,
        memoryScope = account.optStringOrNull("memory_scope") ?: userId,
        accessToken = requireAccountAccessToken(response),
        policyUpdateRequired = account.optBoolean("policy_update_required", false) ||
            (termsAccepted && !hasCurrentLoginConsent(account)),
        benefitsGranted = termsAccepted && hasCurrentLoginConsent(account),
    )
}
