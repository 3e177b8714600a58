/*
 * Builds one segmented button per MemoryCategoryTab entry, in declaration order, and reports taps
 * through onTabChange. The selected tab stays with the caller, so nothing changes until it passes
 * a new selectedTab.
 */
package com.obtenor.android

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth

/**
 * Switches a category between its pending drafts and its confirmed facts, each with its count.
 */
@Composable
fun MemorySegmentedControl(
    draftCount: Int,
    confirmedCount: Int,
    selectedTab: MemoryCategoryTab,
    tokens: AppThemeTokens,
    onTabChange: (MemoryCategoryTab) -> Unit,
) {
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        // Each button's shape is chosen from its ordinal and the entry count, so the outer ends
        // stay rounded if tabs are added or reordered.
        MemoryCategoryTab.entries.forEach { tab ->
            SegmentedButton(
                selected = tab == selectedTab,
                onClick = { onTabChange(tab) },
                shape = SegmentedButtonDefaults.itemShape(tab.ordinal, MemoryCategoryTab.entries.size),
                colors = SegmentedButtonDefaults.colors(activeContainerColor = tokens.soft, activeContentColor = tokens.text),
            ) {
                // The Pending tab shows the draft count; any other tab shows the confirmed count.
                Text(
                    if (tab == MemoryCategoryTab.Pending) {
                        uiText("待确认 $draftCount", "Pending $draftCount")
                    } else {
                        uiText("已确认 $confirmedCount", "Confirmed $confirmedCount")
                    }
                )
            }
        }
    }
}
