package com.obtenor.android

/**
 * The card as the interest-card list shows it; generatedAt gives the created date and expiresAt
 * the expiry instant.
 */
fun InterestCardItem.toUi(): InterestCardUi =
    InterestCardUi(
        id = id,
        title = title,
        summary = summary,
        sourceLabel = sourceLabel,
        sourceUrl = sourceUrl,
        whyRelevant = whyRelevant,
        topic = topic,
        detail = detail,
        recordId = recordId,
        createdDate = generatedAt?.take(10),
        expiresAt = parseRuntimeInstant(expiresAt),
    )
