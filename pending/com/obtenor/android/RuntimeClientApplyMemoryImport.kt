package com.obtenor.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun RuntimeClient.applyMemoryImport(
    jobId: String,
    account: AccountIdentity,
    baseUrl: String,
): Boolean = withContext(Dispatchers.IO) {
    val payload = JSONObject()
        .put("session_id", account.sessionId)
        .put("user_id", account.userId)
        .put("memory_scope", account.memoryScope)
    // The job id in the path picks the import and the body carries identity. A missing ok counts
    // as not applied.
    val json = requestJson("POST", baseUrl, "/memory-imports/${encode(jobId)}/apply", payload, account.accessToken)
    json.optBoolean("ok", false)
}
