/*
 * Uploads free text as a single text file to the memory import endpoint under the account's
 * session, user and scope. It returns the ok flag, a job id and the pending profile review
 * summary.
 */
package com.obtenor.android

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun importMemoryText(
    sourceName: String,
    account: AccountIdentity,
    text: String,
    client: RuntimeClient,
    baseUrl: String,
): MemoryImportResult {
    // A blank source name becomes the localized manual memo label, and .txt is appended, so
    // "notes" names the file notes.txt; source_name itself is sent without the suffix.
    val title = sourceName.ifBlank { uiText("手动记忆", "Manual memo") } + ".txt"
    val json = client.requestJson(
        method = "POST",
        baseUrl = baseUrl,
        path = "/memory-imports",
        body = JSONObject()
            .put("session_id", account.sessionId)
            .put("user_id", account.userId)
            .put("memory_scope", account.memoryScope)
            .put("source_name", sourceName.ifBlank { uiText("手动记忆", "Manual memo") })
            .put(
                "files",
                JSONArray().put(
                    JSONObject()
                        .put("id", "android-manual-memory")
                        .put("name", title)
                        .put("kind", "text")
                        .put("source_label", uiText("手动记忆", "Manual memo"))
                        .put("text", text),
                ),
            ),
        accessToken = account.accessToken,
    )
    // The job id is read from the top level first, then from pending_profile_review; the summary
    // comes only from there.
    val pending = json.optJSONObject("pending_profile_review")
    return MemoryImportResult(
        json.optBoolean("ok", false),
        json.optStringOrNull("job_id") ?: pending?.optStringOrNull("job_id"),
        pending?.optStringOrNull("summary"),
    )
}
