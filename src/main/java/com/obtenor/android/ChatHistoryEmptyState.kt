package com.obtenor.android

import androidx.compose.runtime.Composable

/**
 * Shown in the history list when no session matches.
 */
@Composable
internal fun ChatHistoryEmptyState(tokens: AppThemeTokens) {
    EmptyStateCard(
        title = uiText("没有找到对话", "No chats found"),
        body = uiText("换个关键词，或开始一段新对话。", "Try another word, or start a new chat."),
        tokens = tokens,
    )
}
