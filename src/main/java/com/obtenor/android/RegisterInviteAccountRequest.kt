/*
 * Creates an account from an invite code on an Android device and returns an AccountIdentity built
 * from the server reply. It follows the same steps as login, but sends the invite code and no
 * create_if_missing flag.
 */
package com.obtenor.android

import org.json.JSONObject

internal suspend fun RuntimeClient.registerInviteAccountRequest(
    accountName: String,
    password: String,
    inviteCode: String,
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
        .put("invite_code", inviteCode)
        .put("device_id", androidDeviceId)
        .put("device_name", androidDeviceName)
        .put("platform", "android")
        .put("app_version", "0.6.0")
    // Consent fields are included only when the user accepted the terms in this call.
    if (termsAccepted) {
        body.put("terms_accepted", true)
            .put("consent_version", "2026-10-01")
            .put("privacy_policy_version", "privacy-2026-10-26")
    }
    val resp = requestJson("POST", baseUrl, "/auth/invite-register", body)
    if (!resp.optBoolean("ok", false)) {
        // A failed registration raises with the server's error text, or a fixed code if none is
        // given.
        throw IllegalStateException(resp.optStringOrNull("error") ?: "invite_register_failed")
    }
    val account = resp.optJSONObject("account")
    // Deterministic per device: device id abc gives session id android-abc.
    val sessionId = "android-$androidDeviceId"
    // User id and memory scope fall back to the account name when the reply lacks them or has no
    // account object.
    val resolvedUserId = account?.optStringOrNull("user_id") ?: accountName
    val resolvedMemoryScope = account?.optStringOrNull("memory_scope") ?: accountName
    val accessToken = requireAccountAccessToken(resp)
    // A policy update is needed when the server asks for it or when the accepted terms were not recorded.
    val policyUpdateRequired = (account?.optBoolean("policy_update_required", false) == true) ||
        (termsAccepted && !account.hasCurrentLoginConsent())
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
