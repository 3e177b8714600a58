/*
 * Suspends while animating listState until the item at index 4, the fifth entry, is scrolled into
 * position. It must be called from a coroutine.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToItemFour(listState: LazyListState) {
    listState.animateScrollToItem(4)
}
