package com.obtenor.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun RuntimeClient.actOnMemoryReview(
    reviewId: String,
    action: String,
    reason: String,
    account: AccountIdentity,
    baseUrl: String,
): Boolean = withContext(Dispatchers.IO) {
    // The body holds only action and reason. Account details reach the server through scopedPath
    // instead.
    val payload = JSONObject()
        .put("action", action)
        .put("reason", reason)

    val json = requestJson(
        "POST",
        baseUrl,
        scopedPath("/memory-reviews/${encode(reviewId)}/action", account),
        payload,
        account.accessToken,
    )
    // The action is passed along, so success is judged per action.
    memoryReviewActionSucceeded(json, action)
}
