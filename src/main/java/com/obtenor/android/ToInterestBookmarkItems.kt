/*
 * Maps a bookmarks array to InterestBookmarkItem values. Entries that are not objects or lack an
 * id or title are skipped, and the remaining text fields default to empty strings.
 */
package com.obtenor.android

import org.json.JSONArray

/**
 * Bookmarks with an id and a title; card_id falls back to the bookmark id.
 */
internal fun JSONArray?.toInterestBookmarkItems(): List<InterestBookmarkItem> {
    val array = this ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        // id is read first so it can serve as the cardId fallback below. For example, {id: "b1"}
        // without card_id gives cardId b1.
        val id = item.optStringOrNull("id") ?: return@mapNotNull null
        InterestBookmarkItem(
            id = id,
            cardId = item.optStringOrNull("card_id") ?: id,
            title = item.optStringOrNull("title") ?: return@mapNotNull null,
            summary = item.optStringOrNull("summary").orEmpty(),
            topic = item.optStringOrNull("topic").orEmpty(),
            sourceLabel = item.optStringOrNull("source_label").orEmpty(),
            sourceUrl = item.optStringOrNull("source_url").orEmpty(),
            updatedAt = item.optStringOrNull("updated_at"),
        )
    }
}
