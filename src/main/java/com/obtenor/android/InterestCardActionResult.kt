/*
 * Reports an action's success, an optional error, the cards, an optional record id and the handled
 * card ids, which default to empty.
 */
package com.obtenor.android

internal data class InterestCardActionResult(
    val ok: Boolean,
    val error: String?,
    val cards: List<InterestCardItem>,
    val recordId: String?,
    val handledCardIds: Set<String> = emptySet(),
)
