/*
 * Carries one chat message with its role, text and creation time, plus an optional weather card,
 * navigation actions and interaction data.
 */
package com.obtenor.android

/**
 * The optional fields default to null, an empty list or zero, so a plain message needs only the
 * first four arguments.
 */
data class RemoteChatMessage(
    val id: String,
    val role: String,
    val text: String,
    val createdAt: Long,
    val weatherCard: WeatherForecastCard? = null,
    val navigationActions: List<NavigationDestination> = emptyList(),
    val conversationInteraction: ConversationInteractionEnvelope? = null,
    val runtimeRequestId: String? = null,
    val runtimeBubbleIndex: Int = 0,
    val legacyBackfillId: String? = null
)
