package com.obtenor.android

import org.json.JSONObject

/**
 * How long the runtime asks to wait before another verification code when it refused one with
 * HTTP 429 ("retry_after_seconds" or "resend_after_seconds" in the body, else 60); 0 for any other
 * failure.
 */
internal fun verificationThrottleSeconds(error: Throwable): Int {
    val http = generateSequence(error) { it.cause }.filterIsInstance<RuntimeHttpException>().firstOrNull() ?: return 0
    if (http.statusCode != 429) return 0
    val json = runCatching { JSONObject(http.responseText) }.getOrNull()
    return json?.optInt("retry_after_seconds", 0)?.takeIf { it > 0 }
        ?: json?.optInt("resend_after_seconds", 0)?.takeIf { it > 0 }
        ?: 60
}
