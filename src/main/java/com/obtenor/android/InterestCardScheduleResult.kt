/*
 * Bundles a scheduling outcome: status flags, an optional reason and error, cards, a record id, a
 * quota, and handled card ids that default to an empty set.
 */
package com.obtenor.android

data class InterestCardScheduleResult(
    val ok: Boolean,
    val scheduled: Boolean,
    val reason: String?,
    val error: String?,
    val cards: List<InterestCardItem>,
    val recordId: String?,
    val quota: InterestCardQuota?,
    val handledCardIds: Set<String> = emptySet(),
)
