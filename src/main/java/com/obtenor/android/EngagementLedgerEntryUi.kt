/*
 * Immutable record of one points ledger movement, shown in the UI.
 */
package com.obtenor.android

data class EngagementLedgerEntryUi(
    val eventType: String,
    val direction: String,
    val points: Int,
    val createdAt: String,
)
