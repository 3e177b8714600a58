package com.obtenor.android

import org.json.JSONObject

/**
 * Returns null when the response has no "record" object, so a missing record counts as not saved.
 */
suspend fun RuntimeClient.saveGoal(
    account: AccountIdentity,
    title: String,
    nextStep: String?,
    baseUrl: String
): GoalItem? {
    // The title goes out as both "title" and "original_title". A null nextStep is sent as an empty
    // string rather than left out.
    val payload = JSONObject()
        .put("session_id", account.sessionId)
        .put("user_id", account.userId)
        .put("memory_scope", account.memoryScope)
        .put("title", title)
        .put("original_title", title)
        .put("next_step", nextStep.orEmpty())
        .put("privacy_mode", "cloud_sync")
        .put("data_class", "P2_cloud_sync_allowed")
    val response = requestJson("POST", baseUrl, "/goals", payload, account.accessToken)
    val record = response.optJSONObject("record") ?: return null
    // Each field is read as snake_case first, then camelCase. The title falls back to the one
    // submitted when the record has none.
    return GoalItem(
        id = record.optStringOrNull("id"),
        sessionId = record.optStringOrNull("session_id") ?: record.optStringOrNull("sessionId"),
        title = record.optStringOrNull("title") ?: title,
        originalTitle = record.optStringOrNull("original_title") ?: record.optStringOrNull("originalTitle"),
        titleRefinementStatus = record.optStringOrNull("title_refinement_status") ?: record.optStringOrNull("titleRefinementStatus"),
        nextStep = record.optStringOrNull("next_step") ?: record.optStringOrNull("nextStep"),
        status = record.optStringOrNull("status"),
        nextCheckinAt = record.optStringOrNull("next_checkin_at") ?: record.optStringOrNull("nextCheckinAt"),
        currentStage = record.optStringOrNull("current_stage") ?: record.optStringOrNull("currentStage"),
        lastProgress = record.optStringOrNull("last_progress") ?: record.optStringOrNull("lastProgress"),
        blockers = record.optJSONArray("blockers").toStringValues()
    )
}
