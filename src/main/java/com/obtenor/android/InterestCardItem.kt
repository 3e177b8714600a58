/*
 * Immutable card value with seven required strings; detail defaults to empty, and recordId,
 * generatedAt and expiresAt default to null, so callers may omit them.
 */
package com.obtenor.android

data class InterestCardItem(
    val id: String,
    val title: String,
    val summary: String,
    val whyRelevant: String,
    val topic: String,
    val sourceLabel: String,
    val sourceUrl: String,
    val detail: String = "",
    val recordId: String? = null,
    val generatedAt: String? = null,
    val expiresAt: String? = null,
)
