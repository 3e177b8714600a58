/*
 * Renders one fact row of a lazy list by index. It looks up the fact, wraps the projection and
 * forget callbacks in per-item objects kept across recompositions, and passes MemoryFactCard its
 * projected, busy and sharing-error state by matching the fact's id against the sets and the map.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class MemoryCategoryFactContent(
    private val items: List<MemoryFactUi>,
    private val projectedFactTitles: Set<String>,
    private val onProjectedChange: (MemoryFactUi, Boolean) -> Unit,
    private val busyFactIds: Set<String>,
    private val onRequestForgetFact: (MemoryFactUi) -> Unit,
    private val tokens: AppThemeTokens,
    private val sharingErrors: Map<String, String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on both the callback and the item, so the wrapper is rebuilt only when one of them
        // changes and the card otherwise gets the same instance.
        val onProjectedChangeCallback = remember(onProjectedChange, item) {
            MemoryFactProjectedChange(onProjectedChange, item)
        }
        val onForgetCallback = remember(onRequestForgetFact, item) {
            MemoryFactForgetRequest(onRequestForgetFact, item)
        }
        MemoryFactCard(
            item = item,
            isProjected = item.id in projectedFactTitles,
            onProjectedChange = onProjectedChangeCallback,
            isBusy = item.id in busyFactIds,
            onRequestForgetFact = onForgetCallback,
            tokens = tokens,
            sharingError = sharingErrors[item.id],
        )
    }
}
