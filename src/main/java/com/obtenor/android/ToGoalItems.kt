/*
 * Maps a goals array to GoalItem values and accepts both key spellings, so either payload style
 * parses. id, title, status and blockers are read in one spelling only.
 */
package com.obtenor.android

import org.json.JSONArray

/**
 * Goals with a title, each field read as snake_case first and camelCase second.
 */
fun JSONArray?.toGoalItems(): List<GoalItem> {
    // A null array gives an empty list.
    val array = this ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        // Entries that are not objects, or that lack a title, are skipped. blockers are read
        // through toStringValues.
        GoalItem(
            id = item.optStringOrNull("id"),
            sourceSessionId = item.optStringOrNull("session_id") ?: item.optStringOrNull("sessionId"),
            title = item.optStringOrNull("title") ?: return@mapNotNull null,
            originalTitle = item.optStringOrNull("original_title") ?: item.optStringOrNull("originalTitle"),
            titleRefinementStatus = item.optStringOrNull("title_refinement_status")
                ?: item.optStringOrNull("titleRefinementStatus"),
            nextStep = item.optStringOrNull("next_step") ?: item.optStringOrNull("nextStep"),
            status = item.optStringOrNull("status"),
            nextCheckinAt = item.optStringOrNull("next_checkin_at") ?: item.optStringOrNull("nextCheckinAt"),
            currentStage = item.optStringOrNull("current_stage") ?: item.optStringOrNull("currentStage"),
            lastProgress = item.optStringOrNull("last_progress") ?: item.optStringOrNull("lastProgress"),
            blockers = item.optJSONArray("blockers").toStringValues(),
        )
    }
}
