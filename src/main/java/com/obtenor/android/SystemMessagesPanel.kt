package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The account's system messages, newest first as the server lists them: an unread pill, Mark read
 * on unread ones, an optional action link and Dismiss. Every action goes through
 * actOnSystemMessage, which reloads the list once the server applied it.
 */
@Composable
internal fun SystemMessagesPanel(model: AvatarViewModel, tokens: AppThemeTokens) {
    val uriHandler = LocalUriHandler.current
    model.systemMessagesStatus?.let { ErrorStateCard(uiText("系统消息", "System messages"), it, tokens) }
    if (model.systemMessages.isEmpty()) {
        EmptyStateCard(uiText("暂无系统消息", "No system messages"), uiText("反馈回复和通知会显示在这里。", "Feedback replies and notices appear here."), tokens)
    }
    model.systemMessages.forEach { message ->
        AppCard(tokens) {
            if (message.unread) SoftStatusPill(uiText("未读", "Unread"), tokens)
            Text(message.title, color = tokens.text, fontWeight = FontWeight.SemiBold)
            Text(message.body, color = tokens.text, style = MaterialTheme.typography.bodyMedium)
            Text(formatRuntimeTime(message.createdAt), color = tokens.muted, style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (message.unread) {
                    CompactSecondaryButton(uiText("标为已读", "Mark read"), tokens, { model.actOnSystemMessage(message, "read") })
                }
                message.actionUrl?.let { url ->
                    CompactSecondaryButton(message.actionLabel ?: uiText("查看", "Open"), tokens, {
                        model.actOnSystemMessage(message, "open")
                        uriHandler.openUri(url)
                    })
                }
                CompactSecondaryButton(uiText("删除", "Dismiss"), tokens, { model.actOnSystemMessage(message, "dismiss") })
            }
        }
    }
}
