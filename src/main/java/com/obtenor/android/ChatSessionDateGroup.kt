package com.obtenor.android

/**
 * Top-level private, so only this file sees it; labels a bucket of sessions.
 */
private data class ChatSessionDateGroup(
    val label: String,
    val sessions: List<ChatSession>,
)
