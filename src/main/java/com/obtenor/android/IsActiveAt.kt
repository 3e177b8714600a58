package com.obtenor.android

import java.time.Instant

/**
 * True while the card has not expired at the given time; a card without an expiry never does.
 */
fun InterestCardUi.isActiveAt(now: Instant): Boolean = expiresAt?.isAfter(now) ?: true
