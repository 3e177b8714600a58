/*
 * Bundles two chat message lists, messages and missingRemotely, as one value.
 */
package com.obtenor.android

internal data class ChatMessageMerge(
    val messages: List<ChatMessage>,
    val missingRemotely: List<ChatMessage>,
)
