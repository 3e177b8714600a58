/*
 * Derives the pending count and the relationship badge from view-model state and hands the three
 * navigation callbacks to its buttons. The buttons carry no logic of their own.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * The memory bank's three entries: text imports, drafts waiting for review (with the
 * relationship drafts the discovery found) and the facts shared with others.
 */
@Composable
fun MemoryBankSummary(
    model: AvatarViewModel,
    tokens: AppThemeTokens,
    onImports: () -> Unit,
    onPendingReviews: () -> Unit,
    onSharing: () -> Unit,
) {
    // Counts each conversation review, plus one for a pending import job. For example, 3 reviews
    // and a job id give 4, while a blank or missing job id adds nothing.
    val pending = model.memoryReviews.size + if (model.memoryOverview?.pendingJobId.isNullOrBlank()) 0 else 1
    AppCard(tokens) {
        Text(
            uiText(
                "已导入 ${model.memoryOverview?.importCount ?: 0} 次 · 待确认 $pending 条",
                "${model.memoryOverview?.importCount ?: 0} imports · $pending pending",
            ),
            color = tokens.text,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The relationship pill appears only when that count is above zero. It is counted apart
        // from the pending total above.
        if (model.relationshipMemoryBadge.pendingCount > 0) {
            SoftStatusPill(
                uiText("关系记忆 ${model.relationshipMemoryBadge.pendingCount} 条待确认", "${model.relationshipMemoryBadge.pendingCount} relationship memories to review"),
                tokens,
            )
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CompactSecondaryButton(uiText("导入", "Import"), tokens, onImports)
            CompactSecondaryButton(uiText("待确认", "Review"), tokens, onPendingReviews)
            CompactSecondaryButton(uiText("分享授权", "Sharing"), tokens, onSharing)
        }
    }
}
