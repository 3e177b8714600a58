/*
 * Shows a fixed empty-state card telling a guest that login is needed to see saved interest cards,
 * passing Chinese and English text to uiText.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class GuestBookmarksItem(
    private val tokens: AppThemeTokens
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        EmptyStateCard(
            title = uiText("登录后可查看兴趣收藏", "Login to view saved interest cards"),
            body = uiText("游客模式不保留个人兴趣收藏。", "Guest mode does not keep personal interest bookmarks."),
            tokens = tokens
        )
    }
}
