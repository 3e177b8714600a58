/*
 * Describes one avatar PNG by URL, SHA-256, byte size and dimensions; parse builds one from JSON
 * and returns null rather than throwing on any rejected field.
 */
package com.obtenor.android

import java.net.URI
import org.json.JSONObject

data class AvatarResource(
    val url: String,
    val hash: String,
    val size: Int,
    val width: Int,
    val height: Int,
) {
    companion object {
        fun parse(value: JSONObject?, baseUrl: String? = null): AvatarResource? {
            if (value == null) return null
            // runCatching turns a missing url key or a malformed URI into null.
            val url = runCatching { URI(value.getString("url")) }.getOrNull() ?: return null
            val hash = value.optString("sha256")
            val size = value.optInt("byte_size")
            val width = value.optInt("width")
            val height = value.optInt("height")
            if (url.scheme != "https" && !avatarLocalOriginAllowed(url.toString(), baseUrl)) {
                return null
            }
            // Missing fields read as "" or 0 and so fail here; for example, width 0 or 2049
            // rejects the entry.
            if (
                url.host.isNullOrBlank() ||
                url.userInfo != null ||
                !Regex("[a-f0-9]{64}").matches(hash) ||
                size !in 1..5_242_880 ||
                width !in 1..2048 ||
                height !in 1..2048 ||
                value.optString("mime_type") != "image/png"
            ) {
                return null
            }
            return AvatarResource(url.toString(), hash, size, width, height)
        }
    }
}
