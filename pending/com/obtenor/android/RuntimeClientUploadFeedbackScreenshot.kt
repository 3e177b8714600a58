package com.obtenor.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun RuntimeClient.uploadFeedbackScreenshot(
    mimeType: String,
    imageBase64: String,
    originalName: String,
    baseUrl: String,
    feedbackId: String,
    accessToken: String,
): Boolean = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("mime_type", mimeType)
        .put("image_base64", imageBase64)
        .put("original_name", originalName)
    // The body carries the whole image as base64, and the call waits up to 45 000 ms. A reply
    // without ok=true yields false.
    requestJson(
        method = "POST",
        baseUrl = baseUrl,
        path = "/feedback/${encode(feedbackId)}/screenshot",
        body = body,
        accessToken = accessToken,
        timeoutMs = 45_000,
    ).optBoolean("ok", false)
}
