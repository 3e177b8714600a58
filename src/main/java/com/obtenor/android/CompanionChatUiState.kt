/*
 * Groups the companion chat screen's display state into one value, and its read-only fields mean
 * updates build a new instance.
 */
package com.obtenor.android

internal data class CompanionChatUiState(
    val messages: List<ChatMessage>,
    val pendingInput: String,
    val companionStatus: String,
    val voiceStatus: String,
    val isSending: Boolean,
    val chatError: String?,
    val pendingConfirmation: PendingConfirmation?,
    val accountMode: AccountMode,
    val guestState: GuestState,
)
