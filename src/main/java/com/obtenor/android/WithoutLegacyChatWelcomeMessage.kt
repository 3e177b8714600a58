package com.obtenor.android

/**
 * The same messages without any legacy chat welcome (see isLegacyChatWelcomeMessage).
 */
internal fun List<ChatMessage>.withoutLegacyChatWelcomeMessage(): List<ChatMessage> =
    filterNot(::isLegacyChatWelcomeMessage)
