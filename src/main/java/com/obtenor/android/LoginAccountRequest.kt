/*
 * Logs into an existing account from an Android device and returns an AccountIdentity. The reply
 * must say ok, and the ids come from the returned account, falling back to the account name.
 */
package com.obtenor.android

import org.json.JSONObject

internal suspend fun RuntimeClient.loginAccountRequest(
    accountName: String,
    password: String,
    androidDeviceId: String,
    androidDeviceName: String,
    termsAccepted: Boolean,
    baseUrl: String,
): AccountIdentity {
    val body = JSONObject()
        .put("account_name", accountName)
        .put("user_id", accountName)
        .put("memory_scope", accountName)
        .put("password", password)
        .put("create_if_missing", false)
        .put("device_id", androidDeviceId)
        .put("device_name", androidDeviceName)
        .put("platform", "android")
        .put("app_version", "0.6.0")
    // Consent fields are sent only on acceptance; otherwise the request makes no consent claim at
    // all.
    if (termsAccepted) {
        body.put("terms_accepted", true)
            .put("consent_version", "2026-10-01")
            .put("privacy_policy_version", "privacy-2026-10-26")
    }
    val resp = requestJson("POST", baseUrl, "/auth/account", body)
    if (!resp.optBoolean("ok", false)) {
        // A failed login raises with the server's error text, or a fixed code when none is given.
        throw IllegalStateException(resp.optStringOrNull("error") ?: "account_login_failed")
    }
    val account = resp.optJSONObject("account")
    // The session id depends only on the device, for example device id abc gives android-abc, so
    // one device always maps to the same session.
    val sessionId = "android-$androidDeviceId"
    val resolvedUserId = account?.optStringOrNull("user_id") ?: accountName
    val resolvedMemoryScope = account?.optStringOrNull("memory_scope") ?: accountName
    val accessToken = requireAccountAccessToken(resp)
    // A policy update is needed when the server asks for it or when the accepted terms were not recorded.
    val policyUpdateRequired = (account?.optBoolean("policy_update_required", false) == true) ||
        (termsAccepted && !account.hasCurrentLoginConsent())
    // Consent counts as recorded only when terms were accepted in this call and the server's
    // account confirms it.
    val loginConsented = termsAccepted && account.hasCurrentLoginConsent()
    return AccountIdentity(
        sessionId = sessionId,
        userId = resolvedUserId,
        memoryScope = resolvedMemoryScope,
        accessToken = accessToken,
        policyUpdateRequired = policyUpdateRequired,
        loginConsentRecorded = loginConsented,
    )
}
