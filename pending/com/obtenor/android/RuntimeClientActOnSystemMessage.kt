package com.obtenor.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun RuntimeClient.actOnSystemMessage(
    messageId: String,
    action: String,
    account: AccountIdentity,
    baseUrl: String,
): Boolean = withContext(Dispatchers.IO) {
    // Identity travels in the body here, not through a scoped path.
    val payload = JSONObject()
        .put("action", action)
        .put("user_id", account.userId)
        .put("memory_scope", account.memoryScope)
        .put("session_id", account.sessionId)

    val json = requestJson(
        "POST",
        baseUrl,
        "/system-messages/${encode(messageId)}/action",
        payload,
        account.accessToken
    )
    // A missing ok means false. No other response field is read.
    json.optBoolean("ok", false)
}
