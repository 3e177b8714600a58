/*
 * Stores each chat message it receives as the memory-selection message, replacing any earlier one.
 */
package com.obtenor.android

import androidx.compose.runtime.MutableState

internal class ChatPageMemorySelectHandler(
    private val memorySelectionMessage: MutableState<ChatMessage?>
) : (ChatMessage) -> Unit {
    override fun invoke(it: ChatMessage) {
        memorySelectionMessage.value = it
    }
}
