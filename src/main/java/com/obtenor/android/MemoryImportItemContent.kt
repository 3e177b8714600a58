/*
 * Draws one memory-import record as a card in a lazy list, picking the record by index. The card
 * shows the localized source name, a status label, an optional creation time and, for the record
 * whose job is pending in the overview, a review button that calls onReview.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal class MemoryImportItemContent(
  private val items: List<MemoryImportRecord>,
  private val tokens: AppThemeTokens,
  private val overview: MemoryOverview?,
  private val onReview: () -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
    val item = items[index]
    AppCard(tokens) {
      Text(localizedBuiltInMemorySource(item.sourceName), color = tokens.text, fontWeight = FontWeight.SemiBold)
      Text(
        when (item.status?.lowercase()) {
          "review_ready", "pending_review", "draft", "pending" -> uiText("待审核", "Pending review")
          "failed", "error" -> uiText("导入失败", "Import failed")
          "applied", "confirmed" -> uiText("已采纳", "Applied")
          else -> uiText("已导入", "Imported")
        },
        color = tokens.muted,
        style = MaterialTheme.typography.bodySmall,
      )
      item.createdAt?.let {
        // Shows an ISO-8601 instant as Shanghai local time, falling back to the raw string if
        // parsing fails.
        val created = runCatching {
          Instant.parse(it)
            .atZone(ZoneId.of("Asia/Shanghai"))
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        }.getOrDefault(it)
        Text(created, color = tokens.muted, style = MaterialTheme.typography.bodySmall)
      }
      // With a null overview the right side is null, so a record with a null jobId still gets the
      // button.
      if (item.jobId == overview?.pendingJobId) {
        TextButton(onClick = onReview) { ReviewButtonLabel(tokens) }
      }
    }
  }
}
