/*
 * Renders one draft row of a lazy list by index, marking it busy when its key is in busyDraftKeys
 * and passing the accept and delete callbacks to SwipeableMemoryDraftItem unchanged.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MemoryCategoryItemContent(
    private val items: List<MemoryDraftUiItem>,
    private val tokens: AppThemeTokens,
    private val busyDraftKeys: Set<String>,
    private val onAcceptDraft: (MemoryDraftUiItem) -> Unit,
    private val onRequestDeleteDraft: (MemoryDraftUiItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val item = items[index]
        SwipeableMemoryDraftItem(
            item = item,
            tokens = tokens,
            isBusy = item.key in busyDraftKeys,
            onAcceptDraft = onAcceptDraft,
            onRequestDeleteDraft = onRequestDeleteDraft,
        )
    }
}
