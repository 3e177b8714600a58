package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The history read status (progress, error or nothing once loaded).
 */
@Composable
internal fun LazyItemScope.HistoryActions(controller: CommerceHistoryController, tokens: AppThemeTokens) {
    CommerceReadStatus(controller.history.state, tokens)
}
