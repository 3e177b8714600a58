package com.obtenor.android

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Asks before the history sheet's delete removes session [id]; either answer clears [pending].
 */
@Composable
internal fun ChatSessionDeleteDialog(model: AvatarViewModel, tokens: AppThemeTokens, id: String, pending: MutableState<String?>) {
    AlertDialog(
        onDismissRequest = { pending.value = null },
        title = { Text(uiText("删除这段对话？", "Delete this chat?")) },
        text = { Text(uiText("删除后本机不再保留这段对话。", "This chat will be removed from this device.")) },
        confirmButton = {
            TextButton(onClick = {
                model.deleteChatSession(id)
                pending.value = null
            }) { Text(uiText("删除", "Delete"), color = tokens.error) }
        },
        dismissButton = { TextButton(onClick = { pending.value = null }) { ChatHistorySheetCancelLabel(tokens) } },
    )
}
