/*
 * Builds the text of a fact's revoke button for use inside a row. While the fact's id is in
 * busyIds, the label shows a revoking message; otherwise it shows the plain revoke text.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private class MemorySharingRevokeLabel(
    private val busyIds: Set<String>,
    private val fact: StableMemoryFact,
    private val itemBusy: Boolean,
    private val loading: Boolean,
    private val selectable: Set<String>,
    private val tokens: AppThemeTokens
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = uiText(
                "正在撤销…".takeIf { fact.id in busyIds } ?: "撤销授权",
                "Revoking…".takeIf { fact.id in busyIds } ?: "Revoke"
            ),
            color = if (itemBusy || loading || fact.id !in selectable) {
                tokens.muted
            } else {
                tokens.inverse
            },
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.sp
        )
    }
}
