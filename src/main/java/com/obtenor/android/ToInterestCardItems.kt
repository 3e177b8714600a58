/*
 * Maps a cards array to InterestCardItem values. toInterestCardScheduleResult calls it with the
 * reply's record_id and generated_at as fallbacks. Entries that are not objects are dropped.
 */
package com.obtenor.android

import org.json.JSONArray

/**
 * Cards with an id and a title; each card's own record_id and generated_at win over the ones
 * given for the whole record.
 */
fun toInterestCardItems(array: JSONArray?, recordId: String?, generatedAt: String?): List<InterestCardItem> {
    // A null array gives an empty list even when recordId is given.
    val cards = array ?: return emptyList()
    return (0 until cards.length()).mapNotNull { index ->
        val item = cards.optJSONObject(index) ?: return@mapNotNull null
        // For example, with recordId r1 passed in, a card carrying record_id r2 keeps r2, and a
        // card without one gets r1. expires_at has no fallback.
        InterestCardItem(
            id = item.optStringOrNull("id") ?: return@mapNotNull null,
            title = item.optStringOrNull("title") ?: return@mapNotNull null,
            summary = item.optStringOrNull("summary").orEmpty(),
            whyRelevant = item.optStringOrNull("why_relevant").orEmpty(),
            topic = item.optStringOrNull("topic").orEmpty(),
            sourceLabel = item.optStringOrNull("source_label").orEmpty(),
            sourceUrl = item.optStringOrNull("source_url").orEmpty(),
            detail = item.optStringOrNull("detail").orEmpty(),
            recordId = item.optStringOrNull("record_id") ?: recordId,
            generatedAt = item.optStringOrNull("generated_at") ?: generatedAt,
            expiresAt = item.optStringOrNull("expires_at"),
        )
    }
}
