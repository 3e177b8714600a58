package com.obtenor.android

import java.time.Instant
import java.time.OffsetDateTime

/**
 * Reads an ISO-8601 instant, with or without an offset; null or unreadable text gives null.
 */
fun parseRuntimeInstant(value: String?): Instant? {
    val text = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return runCatching { Instant.parse(text) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
}
