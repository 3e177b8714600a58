/*
 * Holds one runtime reply: reply text plus optional interaction envelope, navigation destinations,
 * pending confirmation, request timings, LLM diagnostics, weather card, response segments, slot
 * refs and history message ids.
 */
package com.obtenor.android

/**
 * taskId and confirmation have no defaults, so callers must pass them, even as null; other
 * optional fields default to null or empty lists.
 */
data class RuntimeResponse(
    val text: String,
    val conversationInteraction: ConversationInteractionEnvelope? = null,
    val navigationActions: List<NavigationDestination> = emptyList(),
    val taskId: String?,
    val confirmation: PendingConfirmation?,
    val requestId: String? = null,
    val statusFirstMs: Long? = null,
    val readableFirstMs: Long? = null,
    val completedMs: Long? = null,
    val llmUsed: Boolean? = null,
    val llmReason: String? = null,
    val llmModel: String? = null,
    val llmBaseUrl: String? = null,
    val llmConfiguredMode: String? = null,
    val llmApiKeyConfigured: Boolean? = null,
    val weatherCard: WeatherForecastCard? = null,
    val responseSegments: List<RuntimeResponseSegment> = emptyList(),
    val slotRefs: TurnSlotRefs? = null,
    val historyMessageIds: List<String> = emptyList(),
)
