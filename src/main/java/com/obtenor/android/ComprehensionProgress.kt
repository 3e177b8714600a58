/*
 * Groups overall comprehension scores and stage fields with per-category scores in a string-keyed
 * map; score, displayScore and categoryScores are the only fields that cannot be null.
 */
package com.obtenor.android

data class ComprehensionProgress(
    val score: Int,
    val displayScore: Int,
    val rawScore: Int?,
    val stage: String?,
    val stageCap: Int?,
    val scoreCurve: String?,
    val phase: String?,
    val label: String?,
    val nextMilestone: String?,
    val categoryScores: Map<String, ComprehensionCategoryScore>
)
