package com.obtenor.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The registration outcome under the form, as the view model last wrote it; blank shows nothing.
 */
@Composable
fun RegistrationStatusNotice(status: String, tokens: AppThemeTokens) {
    if (status.isNotBlank()) Text(status, color = tokens.text, style = MaterialTheme.typography.bodySmall)
}
