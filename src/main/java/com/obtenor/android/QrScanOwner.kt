package com.obtenor.android

/**
 * The runtime and signed-in account a QR scan belongs to; a scan whose owner no longer matches
 * the current one is stale.
 */
data class QrScanOwner(
    val baseUrl: String,
    val accountUserId: String,
    val accountScope: String,
    val accountSessionId: String,
    val authEpoch: Long,
)
