/*
 * Dialog that turns one chat message into a memory draft, with every exit routed through a single
 * close step.
 */
package com.obtenor.android

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Shows the text of [message] and turns it into a memory review draft; closing it leaves nothing
 * behind.
 */
@Composable
internal fun ChatMemorySelectionDialog(
    message: ChatMessage,
    model: AvatarViewModel,
    memorySelectionMessage: MutableState<ChatMessage?>,
) {
    // Sets both the caller's slot and the model's open message id to null; confirm, cancel and
    // outside dismissal all use it.
    val close = {
        memorySelectionMessage.value = null
        model.openRememberMessageId = null
    }
    // Confirm is disabled while a memory import runs or the message is blank; the draft is created
    // before close clears the state.
    AlertDialog(
        onDismissRequest = close,
        title = { Text(uiText("记住这段对话", "Remember from this message")) },
        text = { Text(message.text) },
        confirmButton = {
            TextButton(
                enabled = !model.isImportingMemory && message.text.isNotBlank(),
                onClick = {
                    model.createMemoryDraftFromChatSelection(message.text, message)
                    close()
                },
            ) { with(ChatMemorySelectionButtonLabel(model)) { Content() } }
        },
        dismissButton = { TextButton(onClick = close) { Text(cancelText()) } },
    )
}
