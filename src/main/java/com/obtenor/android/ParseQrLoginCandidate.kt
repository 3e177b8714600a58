package com.obtenor.android

import android.net.Uri
import org.json.JSONObject

/**
 * Reads the session id and nonce from scanned or pasted Web login QR content: a JSON object
 * ("session_id"/"sessionId", "nonce") or a link carrying them as query parameters, or the session
 * id as the path segment after "qr-login". Anything else fails with a message to show.
 */
internal fun parseQrLoginCandidate(rawPayload: String): QrLoginCandidate {
    val text = rawPayload.trim()
    val json = runCatching { JSONObject(text) }.getOrNull()
    val sessionId: String?
    val nonce: String?
    if (json != null) {
        sessionId = json.optString("session_id").ifBlank { json.optString("sessionId") }
        nonce = json.optString("nonce")
    } else {
        val uri = Uri.parse(text)
        val segments = uri.pathSegments.orEmpty()
        sessionId = uri.getQueryParameter("session_id")
            ?: uri.getQueryParameter("sessionId")
            ?: segments.getOrNull(segments.indexOf("qr-login") + 1)?.takeIf { "qr-login" in segments }
        nonce = uri.getQueryParameter("nonce")
    }
    require(!sessionId.isNullOrBlank() && !nonce.isNullOrBlank()) {
        uiText("无法识别这个二维码。", "This QR code could not be recognized.")
    }
    return QrLoginCandidate(sessionId, nonce)
}
