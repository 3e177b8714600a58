package com.obtenor.android

/**
 * Joins a session's local messages with the runtime's copy. A server message replaces the local
 * one with the same id (or the id it was backfilled from); local messages the server lacks are
 * kept, and the whole list is ordered by createdAt.
 */
internal fun mergeChatMessages(
    currentMessages: List<ChatMessage>,
    serverMessages: List<RemoteChatMessage>,
): ChatMessageMerge {
    val serverIds = serverMessages.flatMap { listOfNotNull(it.id, it.legacyBackfillId) }.toSet()
    val localOnly = currentMessages.filter { it.id !in serverIds }
    return ChatMessageMerge(
        messages = (serverMessages.map { it.toChatMessage() } + localOnly).sortedBy { it.createdAt },
        missingRemotely = localOnly.filter { it.role == "user" || it.role == "assistant" },
    )
}
