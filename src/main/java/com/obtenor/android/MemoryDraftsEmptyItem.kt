/*
 * Shows the empty card for the pending-drafts tab. A non-null emptyStateTitle replaces the default
 * title, while the subtitle stays fixed.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MemoryDraftsEmptyItem(
    private val emptyStateTitle: String?,
    private val tokens: AppThemeTokens,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        EmptyStateCard(
            title = emptyStateTitle ?: uiText("该分类暂无待确认记忆", "No pending memory in this category"),
            subtitle = uiText("新的对话记忆草稿会在这里等待你确认。", "New memory drafts will wait here for confirmation."),
            tokens = tokens,
        )
    }
}
