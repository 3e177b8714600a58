/*
 * Immutable snapshot of the memory bank screen, bundling facts, drafts, import status, interest
 * cards and account state; projected fact titles default to empty.
 */
package com.obtenor.android

internal data class MemoryBankUiState(
    val facts: List<MemoryFactUi>,
    val overview: MemoryOverview?,
    val drafts: List<MemoryDraftUiItem>,
    val importStatus: String,
    val hasPendingReview: Boolean,
    val interestCards: InterestCardListState,
    val accountMode: AccountMode,
    val guestState: GuestState,
    val projectedFactTitles: Set<String> = emptySet(),
)
