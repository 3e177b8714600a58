/*
 * Converts a nullable JSON object into a MemoryFactSharingState and returns null rather than
 * filling defaults when anything is off.
 */
package com.obtenor.android

import org.json.JSONObject

/**
 * Exactly 64 lowercase hex characters, and matches() requires the whole string to fit.
 */
private val SHARE_REVISION = Regex("[a-f0-9]{64}")

/** Parses a sharing state, returning null when any field is missing, malformed or inconsistent. */
fun JSONObject?.toMemoryFactSharingState(): MemoryFactSharingState? {
    if (this == null) return null
    // Checking the types first means the later getBoolean calls cannot throw.
    if (opt("eligible") !is Boolean || opt("enabled") !is Boolean) return null
    if (!SHARE_REVISION.matches(optString("revision"))) return null
    val reason = optString("reason")
    if (reason.length > 80) return null
    val eligible = getBoolean("eligible")
    val enabled = getBoolean("enabled")
    // Enabled while not eligible counts as inconsistent.
    if (enabled && !eligible) return null
    return MemoryFactSharingState(
        eligible = eligible,
        enabled = enabled,
        revision = getString("revision"),
        reason = optString("reason")
    )
}
