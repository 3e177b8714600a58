package com.obtenor.android

import org.json.JSONObject

/**
 * Reads an entitlement; plan defaults to "free", status to "active", and limits keeps only
 * numeric entries.
 */
fun JSONObject.toBillingEntitlement(): BillingEntitlement {
    val limits = optJSONObject("limits")
    return BillingEntitlement(
        plan = optStringOrNull("plan") ?: "free",
        status = optStringOrNull("status") ?: "active",
        startsAt = optStringOrNull("starts_at"),
        expiresAt = optStringOrNull("expires_at"),
        lastVerifiedAt = optStringOrNull("last_verified_at"),
        limits = limits?.keys()?.asSequence()
            ?.mapNotNull { key -> limits.optIntOrNull(key)?.let { key to it } }
            ?.toMap()
            .orEmpty(),
    )
}
