/*
 * Builds the memory bank section header as a lazy list item, choosing the subtitle and status pill
 * text by account mode. Guests get a registration prompt and their remaining reply count. Other
 * accounts get a category browsing hint and a label computed from the number of facts.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class YouPageMemoryBankHeader(
    private val uiState: MemoryBankUiState,
    private val tokens: AppThemeTokens,
    private val facts: List<MemoryFactUi>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EditorialHeader(
            uiText("记忆资产", "Memory Bank"),
            if (uiState.accountMode == AccountMode.Guest) {
                uiText("register to unlock long-term memory", "register to unlock long-term memory")
            } else {
                uiText("按分类查看待确认和已确认记忆", "browse pending and confirmed memory by category")
            },
            tokens,
        ) {
            SoftStatusPill(
                if (uiState.accountMode == AccountMode.Guest) {
                    uiText(
                        "" + uiState.guestState.remainingReplies + " replies",
                        "" + uiState.guestState.remainingReplies + " replies",
                    )
                } else {
                    memoryFactSummaryLabel(facts.size)
                },
                tokens,
                Modifier.widthIn(min = 72.dp),
            )
        }
    }
}
