/*
 * Holds an immutable snapshot of companion status, with nullable fields for values that may be
 * absent and an optional nested comprehension-progress record.
 */
package com.obtenor.android

/**
 * Only comprehensionProgress has a default, so callers may leave it out and it stays null.
 */
data class CompanionState(
    val ok: Boolean,
    val runtimeOnline: Boolean,
    val personaVersion: String?,
    val currentGoalTitle: String?,
    val currentGoalNextStep: String?,
    val pendingRemindersCount: Int,
    val pendingMemoryReviewsCount: Int,
    val nextSuggestedAction: String?,
    val attentionLevel: String?,
    val proactivePaused: Boolean,
    val aiIdentityDisclosureRequired: Boolean,
    val memoryControlAvailable: Boolean,
    val minorMode: String?,
    val warnings: List<String>,
    val comprehensionProgress: ComprehensionProgress? = null
)
