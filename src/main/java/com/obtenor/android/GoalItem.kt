/*
 * Describes one goal. The id may be null, and optional fields default to null or to no blockers,
 * so callers can leave them out.
 */
package com.obtenor.android

data class GoalItem(
    val id: String?,
    val sourceSessionId: String? = null,
    val title: String,
    val originalTitle: String? = null,
    val titleRefinementStatus: String? = null,
    val nextStep: String?,
    val status: String?,
    val nextCheckinAt: String? = null,
    val currentStage: String? = null,
    val lastProgress: String? = null,
    val blockers: List<String> = emptyList(),
)
