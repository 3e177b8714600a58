package com.obtenor.android

import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun RuntimeClient.backfillConversationMessages(
    messages: List<ChatMessage>,
    sessionId: String,
    account: AccountIdentity,
    baseUrl: String,
): Int = withContext(Dispatchers.IO) {
    // Only non-blank user and assistant turns are sent.
    val chatTurns = messages
        .filter { it.role in listOf("user", "assistant") }
        .filter { it.text.isNotBlank() }
    var saved = 0
    // Turns go out in batches of 20, one request per batch. For example, 45 turns make three
    // requests of 20, 20 and 5, and an empty list makes none.
    chatTurns.asSequence().chunked(20).forEach { chunk ->
        val payload = JSONObject()
            .put("session_id", sessionId)
            .put("user_id", account.userId)
            .put("memory_scope", account.memoryScope)
            .put("platform", "android")
            .put(
                "messages",
                JSONArray().apply {
                    // createdAt is epoch milliseconds, sent as ISO-8601 UTC text.
                    chunk.forEach { message ->
                        put(
                            JSONObject()
                                .put("turn_id", message.id)
                                .put("role", message.role)
                                .put("content", message.text)
                                .put("created_at", Instant.ofEpochMilli(message.createdAt).toString())
                        )
                    }
                }
            )
        val json = requestJson(
            "POST",
            baseUrl,
            "/conversation-sessions/${encode(sessionId)}/messages/backfill",
            payload,
            account.accessToken
        )
        // The total counts what the server reports saved, not what was sent. A missing saved field
        // adds 0.
        saved += json.optInt("saved", 0)
    }
    saved
}
