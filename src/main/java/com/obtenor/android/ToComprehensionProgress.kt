/*
 * Parses a comprehension progress object, including a per-category score map keyed by the keys of
 * category_scores. Categories whose value is not an object are left out of the map.
 */
package com.obtenor.android

import org.json.JSONObject

/**
 * Reads comprehension_progress; display_score falls back to score, and absent optional numbers
 * stay null.
 */
fun JSONObject.toComprehensionProgress(): ComprehensionProgress {
    // score falls back to 0 and display_score falls back to score. For example, a reply with
    // neither key gives 0 for both.
    val score = optInt("score", 0)
    val categories = optJSONObject("category_scores")
    return ComprehensionProgress(
        score = score,
        displayScore = optIntOrNull("display_score") ?: score,
        rawScore = optIntOrNull("raw_score"),
        stage = optStringOrNull("stage"),
        stageCap = optIntOrNull("stage_cap"),
        scoreCurve = optStringOrNull("score_curve"),
        phase = optStringOrNull("phase"),
        label = optStringOrNull("label"),
        nextMilestone = optStringOrNull("next_milestone"),
        categoryScores = categories?.keys()?.asSequence()?.mapNotNull { key ->
            val item = categories.optJSONObject(key) ?: return@mapNotNull null
            // optDouble returns NaN for missing or non-numeric values, so takeUnless turns those
            // into null instead of a NaN score.
            key to ComprehensionCategoryScore(
                confirmedCount = item.optIntOrNull("confirmed_count"),
                confirmedScore = item.optDouble("confirmed_score").takeUnless { it.isNaN() },
                coverageScore = item.optDouble("coverage_score").takeUnless { it.isNaN() },
                score = item.optDouble("score").takeUnless { it.isNaN() },
                activeCount = item.optIntOrNull("active_count"),
                pendingCount = item.optIntOrNull("pending_count"),
            )
        }?.toMap().orEmpty(),
    )
}
