package com.obtenor.android

/**
 * A saved card as the bookmark list shows it: keyed by the card id and marked saved, with the
 * save date taken from updatedAt.
 */
internal fun InterestBookmarkItem.toUi(): InterestCardUi =
    InterestCardUi(
        id = cardId,
        title = title,
        summary = summary,
        sourceLabel = sourceLabel,
        sourceUrl = sourceUrl,
        whyRelevant = "",
        topic = topic,
        savedDate = updatedAt?.take(10),
        saved = true,
    )
