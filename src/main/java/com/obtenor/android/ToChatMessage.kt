package com.obtenor.android

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The local chat bubble for a message read back from the runtime: same id, role, text and time,
 * with the time label taken from createdAt in the device's zone.
 */
internal fun RemoteChatMessage.toChatMessage(): ChatMessage =
    ChatMessage(
        role = role,
        text = text,
        timeLabel = Instant.ofEpochMilli(createdAt).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm")),
        id = id,
        createdAt = createdAt,
        weatherCard = weatherCard,
        navigationActions = navigationActions,
        conversationInteraction = conversationInteraction,
        runtimeRequestId = runtimeRequestId,
        runtimeBubbleIndex = runtimeBubbleIndex,
    )
