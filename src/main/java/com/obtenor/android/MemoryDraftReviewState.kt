/*
 * Helpers for memory review: checking a server reply against the action sent, narrowing incoming
 * candidates to unique visible pending ones, and running an undoable ignore.
 */
package com.obtenor.android

import org.json.JSONObject

internal fun memoryReviewActionSucceeded(response: JSONObject, action: String): Boolean {
    if (!response.optBoolean("ok", false)) return false
    // Unknown actions fail outright; for example "skip" succeeds only when ok is true and
    // review.status is "skipped".
    val expectedStatus = when (action) {
        "apply" -> "applied"
        "apply_as_history", "apply_as_update" -> "applied"
        "skip" -> "skipped"
        "suppress" -> "suppressed"
        "delete" -> "deleted"
        else -> return false
    }
    return response.optJSONObject("review")?.optString("status") == expectedStatus
}

internal fun mergePendingMemoryReviews(
    incoming: List<MemoryReviewCandidate>,
    hiddenKeys: Set<String>,
): List<MemoryReviewCandidate> =
    incoming
        // A candidate without a status counts as pending.
        .filter { it.status == null || it.status.equals("pending", ignoreCase = true) }
        .filterNot { "review:${it.id}" in hiddenKeys }
        .distinctBy { it.id }

internal suspend fun completeMemoryDraftIgnore(
    showUndo: suspend () -> Boolean,
    onUndo: () -> Unit,
    onCommit: () -> Unit,
) {
    try {
        if (showUndo()) onUndo() else onCommit()
    } catch (failure: Throwable) {
        // Commit the ignore when the undo prompt is interrupted or fails.
        onCommit()
        // Rethrowing after the commit lets the caller, including coroutine cancellation, still see
        // the failure.
        throw failure
    }
}
