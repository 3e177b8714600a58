/*
 * Holds one memory fact for display, where only title, value and label must be given and every
 * other field has a default.
 */
package com.obtenor.android

data class MemoryFactUi(
    val id: String = "",
    val title: String,
    val value: String,
    val label: String,
    val status: String? = null,
    val classificationStatus: String? = null,
    val classificationDeadlineAt: String? = null,
    val sourceReviewId: String? = null,
    val sensitivity: String? = null,
    val updatedAt: String? = null,
    val path: List<String> = emptyList(),
    val categoryKey: String = "general",
    val isPrivate: Boolean = false,
    val sharing: MemoryFactSharingState? = null
)
