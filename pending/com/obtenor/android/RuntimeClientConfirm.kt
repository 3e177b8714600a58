package com.obtenor.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun RuntimeClient.confirm(
    confirmation: PendingConfirmation,
    account: AccountIdentity,
    baseUrl: String,
): Boolean = withContext(Dispatchers.IO) {
    val payload = JSONObject()
        .put("record_id", confirmation.recordId)
        .put("interaction_id", confirmation.interactionId ?: confirmation.recordId)
        .put("expected_version", confirmation.expectedVersion ?: JSONObject.NULL)
        .put("session_id", account.sessionId)
        .put("user_id", account.userId)
        .put("memory_scope", account.memoryScope)
    // Returns true only for ok=true. A missing ok counts as false.
    requestJson("POST", baseUrl, "/confirm", payload, accessToken = account.accessToken).optBoolean("ok", false)
}
