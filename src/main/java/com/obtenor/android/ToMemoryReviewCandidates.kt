/*
 * Maps review candidates to MemoryReviewCandidate values, reading evidence with toReviewValues and
 * chips with toStringValues. Entries that are not objects are skipped.
 */
package com.obtenor.android

import org.json.JSONArray

/**
 * Review candidates with an id; the title falls back to the fact text and the category to "other".
 */
fun JSONArray?.toMemoryReviewCandidates(): List<MemoryReviewCandidate> {
    val array = this ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        // fact_text wins over summary, and with neither the fact text is empty. That value also
        // serves as the title fallback.
        val factText = item.optStringOrNull("fact_text") ?: item.optStringOrNull("summary").orEmpty()
        // An entry without an id is skipped, even though factText has already been computed for
        // it.
        MemoryReviewCandidate(
            id = item.optStringOrNull("id") ?: return@mapNotNull null,
            title = item.optStringOrNull("title") ?: factText,
            factText = factText,
            evidence = item.optJSONArray("evidence").toReviewValues(),
            chips = item.optJSONArray("chips").toStringValues(),
            status = item.optStringOrNull("status"),
            categoryKey = item.optStringOrNull("category_key") ?: "other",
            isPrivate = item.optBoolean("is_private", false),
        )
    }
}
