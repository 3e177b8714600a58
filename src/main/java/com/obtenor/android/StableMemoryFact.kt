/*
 * Immutable record of one stored fact, with category path, privacy flag and optional status and
 * sharing data.
 */
package com.obtenor.android

data class StableMemoryFact(
    val id: String,
    val title: String,
    val value: String,
    val label: String,
    val status: String?,
    val classificationStatus: String? = null,
    val classificationDeadlineAt: String? = null,
    val sourceReviewId: String? = null,
    val sensitivity: String?,
    val updatedAt: String?,
    val path: List<String>,
    val factType: String?,
    val conflictGroup: String?,
    val categoryKey: String,
    val isPrivate: Boolean,
    val sharing: MemoryFactSharingState? = null,
)
