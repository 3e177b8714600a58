/*
 * Maps runtime chat sessions to RemoteChatSession values, skipping entries that are not objects or
 * lack an id.
 */
package com.obtenor.android

import org.json.JSONArray

/**
 * Sessions with an id; created_at and updated_at may be epoch milliseconds or ISO text.
 */
fun JSONArray?.toRemoteChatSessions(): List<RemoteChatSession> {
    val array = this ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        // createdAt is read first so that updatedAt can fall back to it. For example, an
        // updated_at that reads as 0 or less takes the created time instead.
        val createdAt = item.runtimeEpochMillis("created_at")
        RemoteChatSession(
            id = item.optStringOrNull("id") ?: return@mapNotNull null,
            title = item.optStringOrNull("title").orEmpty(),
            createdAt = createdAt,
            updatedAt = item.runtimeEpochMillis("updated_at").takeIf { it > 0L } ?: createdAt,
            messageCount = item.optInt("message_count", 0),
            lastMessagePreview = item.optStringOrNull("last_message_preview").orEmpty(),
        )
    }
}
