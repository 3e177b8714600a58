/*
 * Immutable record of one chat session, which ChatSessionStore writes to its index file and reads
 * back.
 */
package com.obtenor.android

internal data class ChatSession(
    val id: String,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
    val messageCount: Int,
    val lastMessagePreview: String,
    val ownerKey: String,
    val pinned: Boolean = false,
    val runtimeSessionId: String? = null,
)
