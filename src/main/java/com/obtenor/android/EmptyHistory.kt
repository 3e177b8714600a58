package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Placeholder when no record matches the filter.
 */
@Composable
internal fun LazyItemScope.EmptyHistory(tokens: AppThemeTokens) {
    EmptyState(uiText("暂无兑换记录", "No redemptions yet"), tokens)
}
