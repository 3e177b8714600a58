/*
 * Holds one saved card's ids, title, summary, topic, source label and URL, and an optional update
 * time.
 */
package com.obtenor.android

internal data class InterestBookmarkItem(
    val id: String,
    val cardId: String,
    val title: String,
    val summary: String,
    val topic: String,
    val sourceLabel: String,
    val sourceUrl: String,
    val updatedAt: String?,
)
