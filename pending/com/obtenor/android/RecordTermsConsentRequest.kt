/*
 * Sends the user's terms and privacy-policy consent choice to the terms-consent endpoint, passing
 * the caller's access token.
 */
package com.obtenor.android

import org.json.JSONObject

internal suspend fun RuntimeClient.recordTermsConsentRequest(
    userId: String,
    memoryScope: String,
    termsAccepted: Boolean,
    consentVersion: String,
    privacyPolicyVersion: String,
    platform: String,
    baseUrl: String,
    accessToken: String?,
): Boolean {
    val body = JSONObject()
        .put("user_id", userId)
        .put("memory_scope", memoryScope)
        .put("terms_accepted", termsAccepted)
        .put("consent_version", consentVersion)
        .put("privacy_policy_version", privacyPolicyVersion)
        .put("platform", platform)
    val resp = requestJson("POST", baseUrl, "/auth/terms-consent", body, accessToken)
    // False unless ok is true and the returned account shows current login consent; a missing ok
    // counts as false.
    return resp.optBoolean("ok", false) && resp.optJSONObject("account").hasCurrentLoginConsent()
}
