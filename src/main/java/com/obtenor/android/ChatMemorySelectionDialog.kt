package com.obtenor.android

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * Keeps the part of [message] to remember (all of it at first) and turns it into a memory review
 * draft; closing it leaves nothing behind.
 */
@Composable
internal fun ChatMemorySelectionDialog(
    message: ChatMessage,
    model: AvatarViewModel,
    tokens: AppThemeTokens,
    memorySelectionMessage: MutableState<ChatMessage?>,
) {
    val selection = remember(message.id) { mutableStateOf(message.text) }
    val close = {
        memorySelectionMessage.value = null
        model.openRememberMessageId = null
    }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(uiText("记住这段对话", "Remember from this message")) },
        text = {
            SoftInputField(
                value = selection.value,
                onValueChange = { selection.value = it },
                label = uiText("要记住的文字", "Text to remember"),
                tokens = tokens,
                singleLine = false,
            )
        },
        confirmButton = {
            TextButton(
                enabled = !model.isImportingMemory && selection.value.isNotBlank(),
                onClick = {
                    model.createMemoryDraftFromChatSelection(selection.value, message)
                    close()
                },
            ) { with(ChatMemorySelectionButtonLabel(model)) { Content() } }
        },
        dismissButton = { TextButton(onClick = close) { Text(uiText("取消", "Cancel")) } },
    )
}
