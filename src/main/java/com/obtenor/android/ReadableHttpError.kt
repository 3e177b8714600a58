package com.obtenor.android

import org.json.JSONObject

/**
 * "HTTP <status>: <code>", where the code is the body's error (or message) field, or the start of
 * a body that is not JSON; callers match error codes as substrings of this text.
 */
fun readableHttpError(statusCode: Int, responseText: String): String {
    val json = runCatching { JSONObject(responseText) }.getOrNull()
    val detail = json?.let { it.optStringOrNull("error") ?: it.optStringOrNull("message") }
        ?: responseText.trim().take(200).takeIf { json == null && it.isNotEmpty() }
    return if (detail != null) "HTTP $statusCode: $detail" else "HTTP $statusCode"
}
