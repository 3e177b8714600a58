/*
 * Immutable list state that gives the items and bookmarks lists their own status string and
 * loading flag, plus three card-id sets, each holding an id at most once.
 */
package com.obtenor.android

data class InterestCardListState(
    val items: List<InterestCardUi>,
    val bookmarks: List<InterestCardUi>,
    val status: String,
    val bookmarkStatus: String,
    val quota: InterestCardQuotaUi?,
    val recordId: String?,
    val loading: Boolean,
    val bookmarksLoading: Boolean,
    val guestLocked: Boolean,
    val busyCardIds: Set<String>,
    val expandingCardIds: Set<String>,
    val savingCardIds: Set<String>,
    val allowedTopicCount: Int,
    val retentionDays: Int,
)
