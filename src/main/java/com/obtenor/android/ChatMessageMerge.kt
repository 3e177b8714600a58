package com.obtenor.android

/**
 * The result of mergeChatMessages: the combined list in time order, and the local user and
 * assistant messages the runtime does not hold yet (to be backfilled).
 */
internal data class ChatMessageMerge(
    val messages: List<ChatMessage>,
    val missingRemotely: List<ChatMessage>,
)
