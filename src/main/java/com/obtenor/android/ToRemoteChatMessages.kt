/*
 * Maps runtime chat messages to RemoteChatMessage values. The time, weather card, navigation
 * actions and interaction envelope are each passed to their own reader.
 */
package com.obtenor.android

import org.json.JSONArray

/**
 * Messages with an id and a role; text may be empty and created_at may be epoch milliseconds or ISO
 * text.
 */
fun JSONArray?.toRemoteChatMessages(): List<RemoteChatMessage> {
    val array = this ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        // Entries lacking an id or role are skipped. text falls back to content and then to an
        // empty string, and runtime_bubble_index defaults to 0.
        RemoteChatMessage(
            id = item.optStringOrNull("id") ?: return@mapNotNull null,
            role = item.optStringOrNull("role") ?: return@mapNotNull null,
            text = item.optStringOrNull("text") ?: item.optStringOrNull("content").orEmpty(),
            createdAt = item.runtimeEpochMillis("created_at"),
            weatherCard = item.optJSONObject("weather_card").toWeatherForecastCard(),
            navigationActions = item.optJSONArray("navigation_actions").toNavigationDestinations(),
            conversationInteraction = item.conversationInteractionEnvelope(),
            runtimeRequestId = item.optStringOrNull("runtime_request_id"),
            runtimeBubbleIndex = item.optInt("runtime_bubble_index", 0),
            legacyBackfillId = item.optStringOrNull("legacy_backfill_id"),
        )
    }
}
