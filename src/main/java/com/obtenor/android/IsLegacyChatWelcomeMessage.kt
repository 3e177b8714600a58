package com.obtenor.android

/**
 * A chat welcome stored as an ordinary assistant message, its id starting with "welcome". The
 * welcome is now a card of its own (ChatWelcomeState), so such messages are no longer shown.
 */
internal fun isLegacyChatWelcomeMessage(message: ChatMessage): Boolean =
    message.role == "assistant" && message.id.startsWith("welcome")
