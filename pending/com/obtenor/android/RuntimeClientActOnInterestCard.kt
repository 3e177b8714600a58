/*
 * Holds an ok flag, an optional message, a card list, a record id and a set of target card ids,
 * compared by value.
 */
package com.obtenor.android

data class InterestCardActionResult(
    val ok: Boolean,
    val message: String?,
    val cards: List<InterestCardItem>,
    val recordId: String,
    val targetCardIds: Set<String>,
)
