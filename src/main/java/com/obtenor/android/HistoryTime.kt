package com.obtenor.android

import java.time.Instant
import org.json.JSONObject

internal fun JSONObject.historyTime(key: String): String {
    val value = historyText(key)
    // Parsed only to validate that the text is an ISO-8601 instant, and it throws if not. The
    // original string is returned unchanged.
    Instant.parse(value)
    return value
}
