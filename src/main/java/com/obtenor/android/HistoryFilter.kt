/*
 * Draws the redemption filter as a row of chips bound to an integer state that the caller owns.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

/**
 * Filter chips: 0 all, 1 appearances, 2 benefits.
 */
@Composable
internal fun LazyItemScope.HistoryFilter(tokens: AppThemeTokens, filter: MutableState<Int>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each label's index is the value stored in filter. Reordering this list changes what 0, 1
        // and 2 mean to the code that reads filter.
        listOf(uiText("全部", "All"), uiText("形象", "Appearances"), uiText("权益", "Benefits")).forEachIndexed { index, label ->
            FilterChip(selected = filter.value == index, onClick = { filter.value = index }, label = { Text(label) })
        }
    }
}
