/*
 * Adapts InterestCardsEntryCard into a lazy list item. Guest mode is derived from the account
 * mode, and taps are routed to the interest cards asset page.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class YouPageInterestCards(
    private val uiState: MemoryBankUiState,
    private val tokens: AppThemeTokens,
    private val selectedAssetPage: MutableState<MemoryAssetPage>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        InterestCardsEntryCard(
            uiState.interestCards,
            uiState.accountMode == AccountMode.Guest,
            {
                // Assigning the shared MutableState lets every reader of selectedAssetPage
                // recompose onto the interest cards page.
                selectedAssetPage.value = MemoryAssetPage.InterestCards
            },
            tokens,
        )
    }
}
