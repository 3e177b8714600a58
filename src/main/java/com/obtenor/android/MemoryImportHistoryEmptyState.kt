/*
 * Shows a localized empty-state card for when there is no import history yet.
 */
package com.obtenor.android

import androidx.compose.runtime.Composable

@Composable
internal fun MemoryImportHistoryEmptyState(tokens: AppThemeTokens) {
    EmptyStateCard(
        title = uiText("暂无导入记录", "No imports yet"),
        subtitle = uiText("在记忆资产页导入资料后，记录会出现在这里。", "Import material from Memory Bank to see its history here."),
        tokens = tokens,
    )
}
