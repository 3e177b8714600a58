/*
 * Stores chat sessions as JSON under the app's files directory: one index file holds every
 * session's metadata, and each session's messages sit in their own file. Reads parse a whole file
 * and fall back to an empty list when it is absent or fails to read or parse, skipping entries
 * that lack required fields. Every write replaces a whole file; upsertSession and deleteSession
 * load the index through loadSessions, edit the list and hand it to saveSessions. saveMessages
 * leaves the index's message count and preview as they were.
 */
package com.obtenor.android

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class ChatSessionStore(context: Context) {
    private val rootDir = File(context.filesDir, "chat_sessions")
    private val indexFile = File(rootDir, "index.json")

    /**
     * Returns sessions newest-updated first, whatever order the index holds them in; any exception
     * while reading or parsing discards the whole list, including entries read so far.
     */
    fun loadSessions(): List<ChatSession> {
        if (!indexFile.exists()) return emptyList()
        return runCatching {
            val items = JSONArray(indexFile.readText(Charsets.UTF_8))
            val out = mutableListOf<ChatSession>()
            var i = 0
            while (i < items.length()) {
                val item = items.optJSONObject(i)
                if (item != null) {
                    val id = item.optStringOrNull("id")
                    // Only the id is required; other fields fall back, e.g. a missing
                    // message_count reads as 0, a missing owner_key as legacy, and missing
                    // timestamps as the current time.
                    if (id != null) {
                        out += ChatSession(
                            id = id,
                            title = item.optStringOrNull("title") ?: defaultChatSessionTitleSafe(),
                            createdAt = item.optLong("created_at", System.currentTimeMillis()),
                            updatedAt = item.optLong("updated_at", System.currentTimeMillis()),
                            messageCount = item.optInt("message_count", 0),
                            lastMessagePreview = item.optStringOrNull("last_message_preview").orEmpty(),
                            ownerKey = item.optStringOrNull("owner_key") ?: "legacy",
                            pinned = item.optBoolean("pinned", false),
                            runtimeSessionId = item.optStringOrNull("runtime_session_id"),
                        )
                    }
                }
                i += 1
            }
            // sortedByDescending is stable, so sessions with equal updatedAt keep their index
            // order.
            out.sortedByDescending { it.updatedAt }
        }.getOrDefault(emptyList())
    }

    fun loadMessages(sessionId: String): List<ChatMessage> {
        val file = sessionFile(sessionId)
        if (!file.exists()) return emptyList()
        return runCatching {
            val items = JSONArray(file.readText(Charsets.UTF_8))
            val out = mutableListOf<ChatMessage>()
            var i = 0
            while (i < items.length()) {
                val item = items.optJSONObject(i)
                if (item != null) {
                    val role = item.optStringOrNull("role")
                    val text = item.optStringOrNull("text")
                    // Both role and text are required; a message without an id gets a new random
                    // UUID on each load, so its id differs between loads until saveMessages writes
                    // it back.
                    if (role != null && text != null) {
                        val createdAt = item.optLong("created_at", System.currentTimeMillis())
                        // Weather card and slot refs are read from the snake_case key first, then
                        // the camelCase one; a missing runtime_bubble_index reads as 0.
                        out += ChatMessage(
                            role = role,
                            text = text,
                            timeLabel = chatTimeLabelFromEpoch(createdAt),
                            id = item.optStringOrNull("id") ?: UUID.randomUUID().toString(),
                            createdAt = createdAt,
                            weatherCard = item.optJSONObject("weather_card").toWeatherForecastCard()
                                ?: item.optJSONObject("weatherCard").toWeatherForecastCard(),
                            slotRefs = item.optJSONObject("slot_refs").toTurnSlotRefs()
                                ?: item.optJSONObject("slotRefs").toTurnSlotRefs(),
                            navigationActions = if (role == "assistant") {
                                // Navigation actions and interaction data are read only for
                                // assistant messages; values stored on other roles are ignored.
                                item.optJSONArray("navigation_actions").toNavigationDestinations()
                            } else {
                                emptyList()
                            },
                            conversationInteraction = if (role == "assistant") {
                                item.conversationInteractionEnvelope()
                            } else {
                                null
                            },
                            runtimeRequestId = item.optStringOrNull("runtime_request_id"),
                            runtimeBubbleIndex = item.optInt("runtime_bubble_index"),
                        )
                    }
                }
                i += 1
            }
            out
        }.getOrDefault(emptyList())
    }

    fun upsertSession(session: ChatSession) {
        // An index that exists but cannot be read is left untouched; one that reads but does not
        // parse is rewritten, since no later load could list its entries.
        if (indexFile.exists() && runCatching { indexFile.readText(Charsets.UTF_8) }.isFailure) return
        // If the index parsed badly, loadSessions returned an empty list, so the rewritten index
        // holds only this session.
        val others = loadSessions().filterNot { it.id == session.id }
        // This sort fixes only the order on disk; loadSessions re-sorts by updatedAt.
        val updated = (others + session).sortedWith(chatSessionSortComparator())
        saveSessions(updated)
    }

    fun saveMessages(sessionId: String, messages: List<ChatMessage>) {
        ensureRoot()
        val items = JSONArray()
        // In org.json, put with a null value removes the key, so a null runtimeRequestId leaves no
        // runtime_request_id entry, unlike the explicit JSONObject.NULL that saveSessions writes.
        messages.forEach { message ->
            items.put(
                JSONObject()
                    .put("id", message.id)
                    .put("role", message.role)
                    .put("text", message.text)
                    .put("time_label", message.timeLabel)
                    .put("created_at", message.createdAt)
                    .put("runtime_request_id", message.runtimeRequestId)
                    .put("runtime_bubble_index", message.runtimeBubbleIndex)
                    .put("navigation_actions", message.navigationActions.toNavigationJson())
                    .apply { message.conversationInteraction?.writeTo(this) }
                    .apply { message.weatherCard?.let { put("weather_card", it.toJson()) } }
                    .apply { message.slotRefs?.let { put("slot_refs", it.toJson()) } }
            )
        }
        // Overwrites the file with the given list, so an empty list leaves an empty array and
        // earlier messages are gone.
        sessionFile(sessionId).writeText(items.toString(2), Charsets.UTF_8)
    }

    fun deleteSession(sessionId: String) {
        if (indexFile.exists() && runCatching { indexFile.readText(Charsets.UTF_8) }.isFailure) return
        // The index entry goes first; a failed file delete is ignored, so the session leaves the
        // list even if its message file stays.
        val remaining = loadSessions().filterNot { it.id == sessionId }
        saveSessions(remaining)
        runCatching { sessionFile(sessionId).delete() }
    }

    private fun saveSessions(sessions: List<ChatSession>) {
        ensureRoot()
        val items = JSONArray()
        sessions.forEach { session ->
            items.put(
                JSONObject()
                    .put("id", session.id)
                    .put("title", session.title)
                    .put("created_at", session.createdAt)
                    .put("updated_at", session.updatedAt)
                    .put("message_count", session.messageCount)
                    .put("last_message_preview", session.lastMessagePreview)
                    .put("owner_key", session.ownerKey)
                    .put("runtime_session_id", session.runtimeSessionId ?: JSONObject.NULL)
                    .put("pinned", session.pinned)
            )
        }
        // Writes sessions in the order given, replacing the previous index.
        indexFile.writeText(items.toString(2), Charsets.UTF_8)
    }

    private fun ensureRoot() {
        if (!rootDir.exists()) {
            rootDir.mkdirs()
        }
    }

    private fun sessionFile(sessionId: String): File {
        // Each character outside letters, digits, underscore and hyphen becomes an underscore,
        // e.g. a/b.c maps to a_b_c.json, so ids differing only in such characters share one file.
        val safeId = sessionId.replace(Regex("[^A-Za-z0-9_-]"), "_")
        return File(rootDir, "$safeId.json")
    }
}
