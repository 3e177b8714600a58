/*
 * Carries a token authorizing one operation on a target until expiresAt.
 */
package com.obtenor.android

data class ContactChangeAuthorization(
    val operation: String,
    val target: String,
    val authorizationToken: String,
    val expiresAt: String,
)
