/*
 * Summarises one chat session: its timestamps, message count and a preview of the last message.
 */
package com.obtenor.android

data class RemoteChatSession(
    val id: String,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
    val messageCount: Int,
    val lastMessagePreview: String
)
