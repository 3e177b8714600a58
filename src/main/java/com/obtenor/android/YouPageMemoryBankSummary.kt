/*
 * Hooks MemoryBankSummary into a lazy list with three tap handlers that write shared page and tab
 * state. Two handlers only switch selectedAssetPage. The third asks the view model to open the
 * sharing destination and then sets the category tab to Confirmed.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class YouPageMemoryBankSummary(
    private val model: AvatarViewModel,
    private val tokens: AppThemeTokens,
    private val selectedAssetPage: MutableState<MemoryAssetPage>,
    private val selectedMemoryTab: MutableState<MemoryCategoryTab>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        MemoryBankSummary(
            model,
            tokens,
            {
                selectedAssetPage.value = MemoryAssetPage.Imports
            },
            {
                selectedAssetPage.value = MemoryAssetPage.PendingReviews
            },
            {
                model.openConversationDestination(NavigationDestination.Sharing)
                selectedMemoryTab.value = MemoryCategoryTab.Confirmed
            },
        )
    }
}
