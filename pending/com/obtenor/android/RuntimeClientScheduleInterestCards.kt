package com.obtenor.android

import org.json.JSONObject

suspend fun RuntimeClient.scheduleInterestCards(
    account: AccountIdentity,
    retentionDays: Int,
    baseUrl: String
): InterestCardScheduleResult {
    // retentionDays is clamped to 1..7, so 0 becomes 1 and 30 becomes 7. The limit is fixed at 3.
    val payload = JSONObject()
        .put("session_id", account.sessionId)
        .put("user_id", account.userId)
        .put("memory_scope", account.memoryScope)
        .put("limit", 3)
        .put("retention_days", retentionDays.coerceIn(1, 7))
        .put("privacy_mode", "cloud_sync")
        .put("data_class", "P2_cloud_sync_allowed")
        .put("force_refresh", true)
        .put("require_live_search", true)
    val response = try {
        requestJson(
            "POST",
            baseUrl,
            "/interest-cards/schedule",
            payload,
            account.accessToken,
            timeoutMs = 120_000
        )
    } catch (error: RuntimeHttpException) {
        // Only a 422 is recovered. Any other status is rethrown. A non-JSON 422 body makes
        // JSONObject throw.
        if (error.statusCode != 422) {
            throw error
        }
        // A 422 response body is still parsed as a schedule result.
        JSONObject(error.responseText)
    }
    return response.toInterestCardScheduleResult()
}
