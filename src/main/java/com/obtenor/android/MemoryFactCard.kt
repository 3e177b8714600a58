/*
 * Lays out one fact from a MemoryFactUi and reports user actions only through the callbacks. The
 * switch position comes from isProjected rather than from the item, so the caller decides what
 * counts as shared. A single isBusy flag locks both the switch and the forget button.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * One confirmed fact: its title, value and label, a sharing switch when the fact may be shared,
 * and the forget action. A failed sharing change shows its message under the card's text.
 */
@Composable
fun MemoryFactCard(
    item: MemoryFactUi,
    isProjected: Boolean,
    onProjectedChange: (Boolean) -> Unit,
    isBusy: Boolean,
    onRequestForgetFact: () -> Unit,
    tokens: AppThemeTokens,
    sharingError: String?,
) {
    AppCard(tokens) {
        Text(item.title, color = tokens.text, fontWeight = FontWeight.SemiBold)
        // MemoryFactValueText returns a composable that is invoked at once, hence the trailing ().
        MemoryFactValueText(item, tokens)()
        Text(item.label, color = tokens.muted, style = MaterialTheme.typography.bodySmall)
        sharingError?.let { Text(it, color = tokens.text, style = MaterialTheme.typography.bodySmall) }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The switch appears only when sharing.eligible is true. A missing sharing record, or
            // false, shows the only-you label instead.
            if (item.sharing?.eligible == true) {
                Text(uiText("分享", "Share"), color = tokens.muted, modifier = Modifier.weight(1f))
                Switch(checked = isProjected, onCheckedChange = onProjectedChange, enabled = !isBusy)
            } else {
                Text(uiText("仅自己可见", "Only you"), color = tokens.muted, modifier = Modifier.weight(1f))
            }
            TextButton(onClick = onRequestForgetFact, enabled = !isBusy) {
                // The forget label is built from isBusy and invoked in place inside the button.
                MemoryFactForgetLabel(isBusy).run { invoke() }
            }
        }
    }
}
