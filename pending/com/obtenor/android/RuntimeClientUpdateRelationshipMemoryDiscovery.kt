package com.obtenor.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun RuntimeClient.updateRelationshipMemoryDiscovery(
    account: AccountIdentity,
    enabled: Boolean,
    baseUrl: String,
): Boolean = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("session_id", account.sessionId)
        .put("user_id", account.userId)
        .put("memory_scope", account.memoryScope)
        .put("relationship_memory_discovery_enabled", enabled)
    val json = requestJson(
        "POST",
        baseUrl,
        "/relationship-memory-settings",
        body,
        accessToken = account.accessToken,
    )
    // The call fails unless ok is true and the setting is echoed back as a boolean.
    if (!json.optBoolean("ok") || json.optJSONObject("settings")?.opt("relationship_memory_discovery_enabled") !is Boolean) {
        throw IllegalStateException("relationship_settings_receipt_missing".toString())
    }
    // Returns the server's stored value, not the requested one.
    json.optJSONObject("settings")?.optBoolean("relationship_memory_discovery_enabled", false) == true
}
