package com.obtenor.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Returns only the server's ok flag; any error text in the response is dropped.
 */
suspend fun RuntimeClient.actOnMemoryFact(
    account: AccountIdentity,
    factId: String,
    action: String,
    reason: String,
    baseUrl: String,
): Boolean = withContext(Dispatchers.IO) {
    val payload = JSONObject()
        .put("session_id", account.sessionId)
        .put("user_id", account.userId)
        .put("memory_scope", account.memoryScope)
        .put("fact_id", factId)
        .put("action", action)
        .put("reason", reason)

    val json = requestJson("POST", baseUrl, "/memory-facts/action", payload, account.accessToken)
    // A response without ok counts as failure.
    json.optBoolean("ok", false)
}
