package com.obtenor.android

import android.content.Context

/**
 * Whether the event's note was already added to the chat (see markProactiveChatMessageAppended).
 */
fun hasProactiveChatMessageAppended(context: Context, event: ProactiveNotificationEvent): Boolean =
    context.getSharedPreferences("avatar_code_android", Context.MODE_PRIVATE)
        .getStringSet("proactive_chat_appended_ids", emptySet()).orEmpty()
        .contains(event.id)
