/*
 * Carries one screenshot as base64 text with its type, name and byte size.
 */
package com.obtenor.android

data class FeedbackScreenshotPayload(
    val mimeType: String,
    val imageBase64: String,
    val originalName: String,
    val sizeBytes: Int,
)
