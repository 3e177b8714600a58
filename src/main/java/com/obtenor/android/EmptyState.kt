package com.obtenor.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * One muted line standing in for an empty list.
 */
@Composable
internal fun EmptyState(text: String, tokens: AppThemeTokens) {
    Text(text, color = tokens.muted, style = MaterialTheme.typography.bodyMedium)
}
