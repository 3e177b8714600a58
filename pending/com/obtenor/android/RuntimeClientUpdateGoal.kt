package com.obtenor.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Returns null rather than throwing when the goal has no usable id or the reply has no record, so
 * callers must handle a missing result.
 */
suspend fun RuntimeClient.updateGoal(
    goal: GoalItem,
    account: AccountIdentity,
    title: String,
    nextStep: String?,
    baseUrl: String,
): GoalItem? = withContext(Dispatchers.IO) {
    // No request is sent for a goal whose id is null or blank.
    val recordId = goal.id?.takeIf { it.isNotBlank() } ?: return@withContext null
    // original_title falls back to the new title, and a null next step is sent as an empty string.
    // A null nextCheckinAt leaves the key out, since org.json drops null puts.
    val body = JSONObject()
        .put("record_id", recordId)
        .put("session_id", account.sessionId)
        .put("user_id", account.userId)
        .put("memory_scope", account.memoryScope)
        .put("title", title)
        .put("original_title", goal.originalTitle ?: title)
        .put("next_step", nextStep ?: "")
        .put("next_checkin_at", goal.nextCheckinAt)
    val payload = requestJson("POST", baseUrl, "/goals", body, account.accessToken)
    val record = payload.optJSONObject("record") ?: return@withContext null
    // Each field prefers the snake_case key, then camelCase, then the local goal. nextStep and
    // titleRefinementStatus have no local fallback and become null. An empty blockers array keeps
    // the old blockers.
    GoalItem(
        id = record.optStringOrNull("id") ?: recordId,
        sourceSessionId = record.optStringOrNull("session_id")
            ?: record.optStringOrNull("sessionId")
            ?: goal.sourceSessionId,
        title = record.optStringOrNull("title") ?: title,
        originalTitle = record.optStringOrNull("original_title")
            ?: record.optStringOrNull("originalTitle")
            ?: goal.originalTitle,
        titleRefinementStatus = record.optStringOrNull("title_refinement_status")
            ?: record.optStringOrNull("titleRefinementStatus"),
        nextStep = record.optStringOrNull("next_step") ?: record.optStringOrNull("nextStep"),
        status = record.optStringOrNull("status") ?: goal.status,
        nextCheckinAt = record.optStringOrNull("next_checkin_at")
            ?: record.optStringOrNull("nextCheckinAt")
            ?: goal.nextCheckinAt,
        currentStage = record.optStringOrNull("current_stage")
            ?: record.optStringOrNull("currentStage")
            ?: goal.currentStage,
        lastProgress = record.optStringOrNull("last_progress")
            ?: record.optStringOrNull("lastProgress")
            ?: goal.lastProgress,
        blockers = record.optJSONArray("blockers").toStringValues().ifEmpty { goal.blockers },
    )
}
