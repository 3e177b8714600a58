/*
 * Renders the interest-bookmarks header with a star icon and the given back callback; the third
 * argument is passed positionally as null.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class InterestCardsHeaderItem(
    private val onBack: () -> Unit,
    private val tokens: AppThemeTokens
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        InterestCardsHeader(
            title = uiText("兴趣收藏", "Interest bookmarks"),
            onBack = onBack,
            null,
            AppIcon.Star,
            tokens = tokens
        )
    }
}
