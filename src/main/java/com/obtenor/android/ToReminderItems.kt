/*
 * Maps a reminders array to ReminderItem values. Only title is required, and id, note, times and
 * status stay null when absent.
 */
package com.obtenor.android

import org.json.JSONArray

/**
 * Reminders with a title; lead_minutes stays null when absent.
 */
fun JSONArray?.toReminderItems(): List<ReminderItem> {
    val array = this ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        // optIntOrNull keeps an absent lead time as null rather than 0, so no lead time and a zero
        // lead time stay distinct.
        ReminderItem(
            id = item.optStringOrNull("id"),
            title = item.optStringOrNull("title") ?: return@mapNotNull null,
            note = item.optStringOrNull("note"),
            dueAt = item.optStringOrNull("due_at"),
            status = item.optStringOrNull("status"),
            eventAt = item.optStringOrNull("event_at"),
            leadMinutes = item.optIntOrNull("lead_minutes"),
        )
    }
}
