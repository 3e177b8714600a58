/*
 * Immutable chat message record; an omitted id, createdAt or timeLabel is filled with a random
 * UUID, the current clock or currentChatTimeLabel().
 */
package com.obtenor.android

import java.util.UUID

/**
 * copy() keeps the existing id and timestamps, because defaults apply only when a value is omitted
 * at construction.
 */
internal data class ChatMessage(
    val role: String,
    val text: String,
    val timeLabel: String = currentChatTimeLabel(),
    val id: String = UUID.randomUUID().toString(),
    val createdAt: Long = System.currentTimeMillis(),
    val weatherCard: WeatherForecastCard? = null,
    val slotRefs: TurnSlotRefs? = null,
    val navigationActions: List<NavigationDestination> = emptyList(),
    val conversationInteraction: ConversationInteractionEnvelope? = null,
    val runtimeRequestId: String? = null,
    val runtimeBubbleIndex: Int = 0,
)
