package com.obtenor.android

import org.json.JSONArray
import org.json.JSONObject

suspend fun RuntimeClient.submitFeedback(
    type: String,
    content: String,
    contact: String?,
    allowFollowUp: Boolean,
    attachDiagnostics: Boolean,
    attachRecentContext: Boolean,
    diagnostics: JSONObject,
    recentContext: JSONArray,
    account: AccountIdentity,
    accountMode: AccountMode,
    androidDeviceId: String?,
    clientSubmissionId: String,
    baseUrl: String
): FeedbackSubmitResult {
    // Diagnostics and recent context are sent only when their attach flags are set, otherwise as
    // empty containers. A null contact or device id drops that key, since JSONObject.put with null
    // removes it.
    val payload = JSONObject()
        .put("type", type)
        .put("content", content)
        .put("contact", contact)
        .put("allow_follow_up", allowFollowUp)
        .put("attach_diagnostics", attachDiagnostics)
        .put("attach_recent_context", attachRecentContext)
        .put("diagnostics", if (attachDiagnostics) diagnostics else JSONObject())
        .put("recent_context", if (attachRecentContext) recentContext else JSONArray())
        .put("session_id", account.sessionId)
        .put("user_id", account.userId)
        .put("memory_scope", account.memoryScope)
        .put("account_mode", accountMode.key)
        .put("device_id", androidDeviceId)
        .put("client_submission_id", clientSubmissionId)

    val response = requestJson("POST", baseUrl, "/feedback", payload, account.accessToken)
    // A missing "ok" counts as failure. The server's "error" text, or "feedback_failed", becomes
    // the exception message.
    if (!response.optBoolean("ok", false)) {
        throw IllegalStateException(response.optStringOrNull("error") ?: "feedback_failed")
    }
    // feedback_id is required, and its absence throws even when ok is true.
    return FeedbackSubmitResult(
        feedbackId = response.optStringOrNull("feedback_id") ?: throw IllegalStateException("feedback_id_missing"),
        createdAt = response.optStringOrNull("created_at"),
        screenshotUploadPath = response.optStringOrNull("screenshot_upload_path")
    )
}
