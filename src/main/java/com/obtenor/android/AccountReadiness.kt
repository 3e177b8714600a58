package com.obtenor.android

/**
 * Whether the signed-in account may approve a Web QR login, and if not, the message saying why.
 */
data class AccountReadiness(
    val ready: Boolean,
    val message: String? = null,
)
