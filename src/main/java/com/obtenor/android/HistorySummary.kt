/*
 * Shows a muted one-line summary of the loaded redemption history.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Counts of the loaded history and when the server exported it.
 */
@Composable
internal fun LazyItemScope.HistorySummary(history: CommerceHistorySnapshot, tokens: AppThemeTokens) {
    // The count is every entry in the snapshot. The export time goes through commerceBeijingTime,
    // like each row's time.
    Text(
        uiText(
            "共 ${history.entries.size} 条 · 导出于 ${commerceBeijingTime(history.exportedAt)}",
            "${history.entries.size} records · exported ${commerceBeijingTime(history.exportedAt)}",
        ),
        color = tokens.muted,
        style = MaterialTheme.typography.bodySmall,
    )
}
