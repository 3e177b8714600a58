package com.obtenor.android

/**
 * Labels a bucket of sessions in the history list.
 */
internal data class ChatSessionDateGroup(
    val label: String,
    val sessions: List<ChatSession>,
)
