package com.obtenor.android

/**
 * Who a runtime request speaks for: the session, user and memory scope sent with it and the
 * bearer token (blank for guests). The two consent flags come only from sign-in replies.
 */
data class AccountIdentity(
    val sessionId: String,
    val userId: String,
    val memoryScope: String,
    val accessToken: String,
    val policyUpdateRequired: Boolean = false,
    val loginConsentRecorded: Boolean = false,
)
