/*
 * Immutable result value holding an ok flag, a nullable error and card id, and seven non-null text
 * fields.
 */
package com.obtenor.android

data class InterestCardExpansionResult(
    val ok: Boolean,
    val error: String?,
    val cardId: String?,
    val title: String,
    val summary: String,
    val detail: String,
    val whyRelevant: String,
    val topic: String,
    val sourceLabel: String,
    val sourceUrl: String
)
