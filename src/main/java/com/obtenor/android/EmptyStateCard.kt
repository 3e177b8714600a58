package com.obtenor.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Card shown in place of an empty list: a title and a muted explanation. Callers name the
 * explanation either subtitle or body; body defaults to subtitle, and it is the one shown. A
 * blank explanation shows the title alone.
 */
@Composable
fun EmptyStateCard(
    title: String,
    subtitle: String = "",
    tokens: AppThemeTokens,
    body: String = subtitle,
) {
    AppCard(tokens) {
        Text(
            text = title,
            color = tokens.text,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        if (body.isNotBlank()) {
            Text(
                text = body,
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
