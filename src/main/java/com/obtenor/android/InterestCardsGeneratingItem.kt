/*
 * Renders a placeholder card in a lazy list, built with the shared EmptyStateCard, while interest
 * cards are being generated.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.InterestCardsGeneratingItem(tokens: AppThemeTokens) {
    EmptyStateCard(
        uiText("正在生成", "Generating"),
        uiText("正在生成一组低频兴趣卡片...", "Generating a low-frequency set of interest cards..."),
        tokens
    )
}
