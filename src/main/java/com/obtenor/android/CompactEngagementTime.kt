package com.obtenor.android

/**
 * A ledger time in the short Beijing-time form of the commerce sheets; the raw text when it does
 * not parse.
 */
internal fun compactEngagementTime(value: String): String =
    commerceBeijingTime(value).takeUnless { it == commerceBeijingTime(null) } ?: value
