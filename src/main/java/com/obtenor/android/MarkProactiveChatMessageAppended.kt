package com.obtenor.android

import android.content.Context

/**
 * Remembers that the event's note is in the chat, so a repeated event is not appended again.
 */
fun markProactiveChatMessageAppended(context: Context, event: ProactiveNotificationEvent) {
    val prefs = context.getSharedPreferences("avatar_code_android", Context.MODE_PRIVATE)
    val appended = prefs.getStringSet("proactive_chat_appended_ids", emptySet()).orEmpty()
    prefs.edit().putStringSet("proactive_chat_appended_ids", appended + event.id).apply()
}
