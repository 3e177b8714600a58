package com.obtenor.android

/**
 * The messages worth keeping in a stored session: no system notes and no legacy chat welcome. A
 * session with none of these left is empty.
 */
internal fun persistableChatMessages(messages: List<ChatMessage>): List<ChatMessage> =
    messages.filter { it.role != "system" }.withoutLegacyChatWelcomeMessage()
