package com.obtenor.android

import org.json.JSONArray

/**
 * Messages with an id and a title; other entries are skipped.
 */
fun JSONArray?.toSystemMessageItems(): List<SystemMessageItem> {
    val array = this ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        SystemMessageItem(
            id = item.optStringOrNull("id") ?: return@mapNotNull null,
            type = item.optStringOrNull("type") ?: "system",
            title = item.optStringOrNull("title") ?: return@mapNotNull null,
            body = item.optStringOrNull("body").orEmpty(),
            actionUrl = item.optStringOrNull("action_url"),
            actionLabel = item.optStringOrNull("action_label"),
            isPromotional = item.optBoolean("is_promotional", false),
            createdAt = item.optStringOrNull("created_at").orEmpty(),
            readAt = item.optStringOrNull("read_at"),
            unread = item.optBoolean("unread", item.optStringOrNull("read_at") == null),
            dismissed = item.optBoolean("dismissed", false),
        )
    }
}
