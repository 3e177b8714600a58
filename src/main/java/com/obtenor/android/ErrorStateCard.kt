package com.obtenor.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Card that reports a failure: the title in the error colour over the message text.
 */
@Composable
fun ErrorStateCard(
    title: String,
    message: String,
    tokens: AppThemeTokens,
) {
    AppCard(tokens) {
        Text(
            text = title,
            color = tokens.error,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            text = message,
            color = tokens.text,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
