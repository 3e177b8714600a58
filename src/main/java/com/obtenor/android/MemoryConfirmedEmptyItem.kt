/*
 * Shows the empty card for a category's confirmed tab. A non-null emptyStateTitle is used as the
 * title, and a default title is used otherwise.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MemoryConfirmedEmptyItem(
    private val emptyStateTitle: String?,
    private val singleTab: Boolean,
    private val category: MemoryCategorySummary,
    private val tokens: AppThemeTokens,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        EmptyStateCard(
            title = emptyStateTitle ?: uiText("该分类暂无已确认记忆", "No confirmed memory in this category"),
            subtitle = if (singleTab) {
                category.subtitle
            } else {
                uiText("确认待审核条目后，它们会出现在这里。", "Accepted drafts will appear here.")
            },
            tokens = tokens,
        )
    }
}
