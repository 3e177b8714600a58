/*
 * Maps proactive events to ProactiveNotificationEvent values. Entries that are not objects, or
 * that lack a title or id, are skipped.
 */
package com.obtenor.android

import org.json.JSONArray

/**
 * Events with an id and a title; the notification text falls back to title and note.
 */
fun JSONArray?.toProactiveNotificationEvents(): List<ProactiveNotificationEvent> {
    val array = this ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        // title and note are read first because they also serve as the notification title and body
        // when notification_title or notification_body is missing.
        val title = item.optStringOrNull("title") ?: return@mapNotNull null
        val note = item.optStringOrNull("note").orEmpty()
        // notification_allowed defaults to true, so an event without the flag may notify. kind
        // falls back to an empty string.
        ProactiveNotificationEvent(
            id = item.optStringOrNull("id") ?: return@mapNotNull null,
            kind = item.optStringOrNull("kind").orEmpty(),
            title = title,
            note = note,
            notificationAllowed = item.optBoolean("notification_allowed", true),
            notificationTitle = item.optStringOrNull("notification_title") ?: title,
            notificationBody = item.optStringOrNull("notification_body") ?: note,
            reason = item.optStringOrNull("reason"),
        )
    }
}
