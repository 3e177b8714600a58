package com.obtenor.android

import org.json.JSONObject

/**
 * True when the account object records the current terms and privacy policy versions as
 * accepted; a null account has no consent.
 */
fun JSONObject?.hasCurrentLoginConsent(): Boolean {
    val account = this ?: return false
    return account.optBoolean("terms_accepted", false) &&
        account.optStringOrNull("consent_version") == "2026-10-01" &&
        account.optStringOrNull("privacy_policy_version") == "privacy-2026-10-26"
}
