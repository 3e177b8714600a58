package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * One memory draft: swiping right (or Accept) accepts it, swiping left (or Ignore) asks to ignore
 * it. The card springs back either way; the list hides the draft once the view model does.
 */
@Composable
fun SwipeableMemoryDraftItem(
    item: MemoryDraftUiItem,
    tokens: AppThemeTokens,
    isBusy: Boolean,
    onAcceptDraft: (MemoryDraftUiItem) -> Unit,
    onRequestDeleteDraft: (MemoryDraftUiItem) -> Unit,
) {
    val state = rememberSwipeToDismissBoxState(confirmValueChange = { value ->
        if (!isBusy && value == SwipeToDismissBoxValue.StartToEnd) onAcceptDraft(item)
        if (!isBusy && value == SwipeToDismissBoxValue.EndToStart) onRequestDeleteDraft(item)
        false
    })
    SwipeToDismissBox(state = state, backgroundContent = {}) {
        AppCard(tokens) {
            Text(item.title, color = tokens.text, fontWeight = FontWeight.SemiBold)
            Text(item.summary, color = tokens.text.copy(alpha = 0.9f), style = MaterialTheme.typography.bodyMedium)
            item.evidence.take(3).forEach { Text(it, color = tokens.muted, style = MaterialTheme.typography.bodySmall) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item.chips.forEach { SoftStatusPill(it, tokens) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { onAcceptDraft(item) }, enabled = !isBusy) { Text(uiText("采纳", "Accept")) }
                TextButton(onClick = { onRequestDeleteDraft(item) }, enabled = !isBusy) { Text(uiText("忽略", "Ignore")) }
            }
        }
    }
}
