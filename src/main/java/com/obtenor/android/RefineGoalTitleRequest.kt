/*
 * Asks the server to refine a goal's title and maps the returned record into a GoalItem, or
 * returns null when the reply has no record object.
 */
package com.obtenor.android

import org.json.JSONObject

internal suspend fun RuntimeClient.refineGoalTitleRequest(
    account: AccountIdentity,
    goalId: String,
    originalTitle: String,
    baseUrl: String,
): GoalItem? {
    val body = JSONObject()
        .put("session_id", account.sessionId)
        .put("user_id", account.userId)
        .put("memory_scope", account.memoryScope)
        .put("record_id", goalId)
        .put("original_title", originalTitle)
    val resp = requestJson("POST", baseUrl, "/goals/refine-title", body, account.accessToken)
    // An absent record yields null; a record that is present but has no fields still yields an
    // item.
    val item = resp.optJSONObject("record") ?: return null
    // Each field tries the snake_case key, then the camelCase one; title and original title fall
    // back to the title that was sent, so a record without a title keeps originalTitle.
    return GoalItem(
        id = item.optStringOrNull("id"),
        sourceSessionId = item.optStringOrNull("session_id") ?: item.optStringOrNull("sessionId"),
        title = item.optStringOrNull("title") ?: originalTitle,
        originalTitle = item.optStringOrNull("original_title") ?: item.optStringOrNull("originalTitle") ?: originalTitle,
        titleRefinementStatus = item.optStringOrNull("title_refinement_status") ?: item.optStringOrNull("titleRefinementStatus"),
        nextStep = item.optStringOrNull("next_step") ?: item.optStringOrNull("nextStep"),
        status = item.optStringOrNull("status"),
        nextCheckinAt = item.optStringOrNull("next_checkin_at") ?: item.optStringOrNull("nextCheckinAt"),
        currentStage = item.optStringOrNull("current_stage") ?: item.optStringOrNull("currentStage"),
        lastProgress = item.optStringOrNull("last_progress") ?: item.optStringOrNull("lastProgress"),
        blockers = toStringValues(item.optJSONArray("blockers")),
    )
}
