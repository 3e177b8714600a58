package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * One reminder row: title, due time in the device's zone (when it parses) and note.
 */
@Composable
internal fun ReminderSwipeItemBody(reminder: ReminderItem, tokens: AppThemeTokens) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(reminder.title, color = tokens.text, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        parseRuntimeInstant(reminder.dueAt)?.let { due ->
            Text(
                due.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MM-dd HH:mm")),
                color = tokens.muted,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        reminder.note?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = tokens.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}
