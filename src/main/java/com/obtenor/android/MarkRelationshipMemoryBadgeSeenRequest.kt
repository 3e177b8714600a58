/*
 * Tells the server the relationship-memory badge was seen for this account's session, user and
 * scope; the result is the reply's ok flag, false when absent.
 */
package com.obtenor.android

import org.json.JSONObject

internal suspend fun RuntimeClient.markRelationshipMemoryBadgeSeenRequest(
    account: AccountIdentity,
    baseUrl: String,
): Boolean {
    val body = JSONObject()
        .put("session_id", account.sessionId)
        .put("user_id", account.userId)
        .put("memory_scope", account.memoryScope)
    val resp = requestJson("POST", baseUrl, "/relationship-memory-badge/seen", body, account.accessToken)
    return resp.optBoolean("ok", false)
}
