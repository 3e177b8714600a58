package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Info card that explains bookmarked cards keep their summaries, followed by the current bookmark
 * status.
 */
internal class InterestBookmarksAppCardItem(
    private val tokens: AppThemeTokens,
    private val state: InterestCardListState
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        AppCard(tokens) {
            Text(
                uiText(
                    "收藏后的卡片会保留摘要，后续可用于兴趣摘要与检索。",
                    "Saved cards keep summaries for future interest summaries and retrieval."
                ),
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall
            )
            // bookmarkStatus is shown as given, in semibold text colour, apart from the muted
            // explanation above.
            Text(
                state.bookmarkStatus,
                color = tokens.text,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
