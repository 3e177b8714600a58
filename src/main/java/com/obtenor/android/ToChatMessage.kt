package com.obtenor.android

/**
 * The local chat bubble for a message read back from the runtime: same id, role, text and time,
 * with the time label taken from createdAt in the device's zone.
 */
internal fun RemoteChatMessage.toChatMessage(): ChatMessage =
    ChatMessage(
        role = role,
        text = text,
        timeLabel = chatTimeLabelFromEpoch(createdAt),
        id = id,
        createdAt = createdAt,
        weatherCard = weatherCard,
        navigationActions = navigationActions,
        conversationInteraction = conversationInteraction,
        runtimeRequestId = runtimeRequestId,
        runtimeBubbleIndex = runtimeBubbleIndex,
    )
