/*
 * Displays a localized "review pending draft" label in the theme's inverse color.
 */
package com.obtenor.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun MemoryImportHistoryReviewLabel(tokens: AppThemeTokens) {
    Text(uiText("查看待确认草稿", "Review pending draft"), color = tokens.inverse)
}
