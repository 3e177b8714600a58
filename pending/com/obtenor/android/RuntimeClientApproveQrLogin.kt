/*
 * Holds an ok flag, a nullable status, and account and device names, compared by value.
 */
package com.obtenor.android

data class QrLoginApproveResult(
    val ok: Boolean,
    val status: String?,
    val accountName: String,
    val deviceName: String,
)
