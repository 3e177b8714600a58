package com.obtenor.android

/**
 * The account's public profile; each field is empty text when the server leaves it out.
 */
data class AccountProfile(
    val displayName: String,
    val accountNumber: String,
    val loginId: String,
)
