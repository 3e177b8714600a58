/*
 * Holds the display state for one interest card.
 */
package com.obtenor.android

import java.time.Instant

/**
 * Only fields without defaults must be passed; expanded and saved start false, and expiresAt,
 * recordId and both dates start null.
 */
data class InterestCardUi(
    val id: String,
    val title: String,
    val summary: String,
    val sourceLabel: String,
    val sourceUrl: String = "",
    val whyRelevant: String,
    val topic: String,
    val detail: String = "",
    val recordId: String? = null,
    val createdDate: String? = null,
    val savedDate: String? = null,
    val expanded: Boolean = false,
    val saved: Boolean = false,
    val expiresAt: Instant? = null,
)
