/*
 * Renders the segmented tab control as a list item, taking the draft and confirmed counts from the
 * sizes of the two lists it holds. The selected tab comes in from outside, and changes are passed
 * straight to onTabChange.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MemorySegmentedControlItem(
    private val drafts: List<MemoryDraftUiItem>,
    private val facts: List<MemoryFactUi>,
    private val selectedTab: MemoryCategoryTab,
    private val tokens: AppThemeTokens,
    private val onTabChange: (MemoryCategoryTab) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The counts reflect the lists given at construction, so they change only when a new
        // instance is built with new lists.
        MemorySegmentedControl(
            draftCount = drafts.size,
            confirmedCount = facts.size,
            selectedTab = selectedTab,
            tokens = tokens,
            onTabChange = onTabChange,
        )
    }
}
