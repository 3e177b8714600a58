/*
 * Shows a fixed empty-state card whose title and body say that saved interest cards are loading;
 * only the theme tokens come from outside.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LoadingBookmarksItem(
    private val tokens: AppThemeTokens
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        EmptyStateCard(
            title = uiText("正在加载", "Loading"),
            body = uiText("正在加载兴趣收藏...", "Loading saved interest cards..."),
            tokens = tokens
        )
    }
}
