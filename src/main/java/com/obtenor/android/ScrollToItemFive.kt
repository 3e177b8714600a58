/*
 * Suspends while animating listState until the item at index 5, the sixth entry, is scrolled into
 * position. It must be called from a coroutine.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToItemFive(listState: LazyListState) {
    listState.animateScrollToItem(5)
}
