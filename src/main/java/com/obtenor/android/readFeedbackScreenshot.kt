package com.obtenor.android

import android.content.Context
import android.net.Uri
import android.util.Base64

/**
 * Reads a picked image as the base64 payload submitBetaFeedback uploads. The MIME type comes from
 * the resolver, else from the name's extension; null when the image cannot be read.
 */
internal fun readFeedbackScreenshot(context: Context, uri: Uri): FeedbackScreenshotPayload? {
    val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        ?.takeIf { it.isNotEmpty() } ?: return null
    val name = uri.lastPathSegment?.substringAfterLast('/').orEmpty().ifBlank { "screenshot" }
    val mimeType = context.contentResolver.getType(uri) ?: when (name.substringAfterLast('.').lowercase()) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        else -> "image/jpeg"
    }
    return FeedbackScreenshotPayload(mimeType, Base64.encodeToString(bytes, Base64.NO_WRAP), name, bytes.size)
}
