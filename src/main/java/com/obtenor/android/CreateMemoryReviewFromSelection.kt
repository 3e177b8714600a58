/*
 * Sends a text selection from a chat message to the server as a memory review draft. The request
 * carries the full message, the selection offsets and the account's session, user and scope. The
 * evidence type depends on whether the message came from the assistant, and the reply becomes a
 * MemoryImportResult.
 */
package com.obtenor.android

import org.json.JSONObject

internal suspend fun createMemoryReviewFromSelection(
    sourceMessage: ChatMessage,
    selectedText: String,
    account: AccountIdentity,
    client: RuntimeClient,
    baseUrl: String,
): MemoryImportResult {
    // Offsets point at the first match, and a missing match (-1) becomes 0, so selecting "xyz" in
    // "hello" sends start 0 and end 3.
    val start = sourceMessage.text.indexOf(selectedText).coerceAtLeast(0)
    val json = client.requestJson(
        method = "POST",
        baseUrl = baseUrl,
        path = "/memory-reviews/from-selection",
        body = JSONObject()
            .put("session_id", account.sessionId)
            .put("user_id", account.userId)
            .put("memory_scope", account.memoryScope)
            .put("message_id", sourceMessage.id)
            .put("message_role", sourceMessage.role)
            .put("selected_text", selectedText)
            .put("full_message_text", sourceMessage.text)
            .put("selection_start", start)
            .put("selection_end", start + selectedText.length)
            .put("draft_text", selectedText)
            .put("source_kind", "android_chat_selection")
            .put(
                "evidence_type",
                if (sourceMessage.role == "assistant") "assistant_summary_selected" else "user_message_selected",
            ),
        accessToken = account.accessToken,
    )
    // The review is read under pending_memory_review, else under review; with neither, id and text
    // are null.
    val review = json.optJSONObject("pending_memory_review") ?: json.optJSONObject("review")
    return MemoryImportResult(
        json.optBoolean("ok", false),
        review?.optStringOrNull("id"),
        review?.let { it.optStringOrNull("fact_text") ?: it.optStringOrNull("summary") },
    )
}
