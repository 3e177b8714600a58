/*
 * Renders a card in a lazy list for when there are no interest cards; its body text comes from
 * state.status through localizedInterestCardsStatus.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.InterestCardsNoCardsItem(state: InterestCardListState, tokens: AppThemeTokens) {
    EmptyStateCard(
        uiText("暂无兴趣卡片", "No interest cards yet"),
        state.status.localizedInterestCardsStatus(),
        tokens
    )
}
