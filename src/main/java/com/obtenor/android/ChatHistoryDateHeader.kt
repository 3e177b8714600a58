/*
 * Draws one date bucket's heading in the history list from the group's own label, in the muted
 * theme colour.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The label above a date bucket of the history list.
 */
@Composable
internal fun ChatHistoryDateHeader(group: ChatSessionDateGroup, tokens: AppThemeTokens) {
    // The larger top padding separates this header from the previous group's last row, while the
    // small bottom gap keeps it close to its own rows.
    Text(
        group.label,
        modifier = Modifier.padding(top = 10.dp, bottom = 4.dp),
        color = tokens.muted,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelMedium,
    )
}
