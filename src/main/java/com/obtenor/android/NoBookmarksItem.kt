/*
 * Shows the empty-state card for no saved cards, with a fixed title and the list state's
 * bookmarkStatus text as its body.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class NoBookmarksItem(
    private val state: InterestCardListState,
    private val tokens: AppThemeTokens
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        EmptyStateCard(
            title = uiText("还没有收藏", "No saved cards yet"),
            body = state.bookmarkStatus,
            tokens = tokens
        )
    }
}
