/*
 * Asks the server to delete a goal through the goal action endpoint, sending the account's scope
 * with the record id, and reports the reply's ok flag.
 */
package com.obtenor.android

import org.json.JSONObject

internal suspend fun deleteGoal(
    goal: GoalItem,
    account: AccountIdentity,
    client: RuntimeClient,
    baseUrl: String,
): Boolean {
    // A null or blank id returns false and sends no request.
    val recordId = goal.id?.takeIf { it.isNotBlank() } ?: return false
    val json = client.requestJson(
        method = "POST",
        baseUrl = baseUrl,
        path = "/goals/action",
        body = JSONObject()
            .put("session_id", account.sessionId)
            .put("user_id", account.userId)
            .put("memory_scope", account.memoryScope)
            .put("record_id", recordId)
            .put("action", "delete"),
        accessToken = account.accessToken,
    )
    // A reply without ok counts as false.
    return json.optBoolean("ok", false)
}
