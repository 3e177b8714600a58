/*
 * Shows the cancel label in the theme text colour, and its RowScope receiver allows it only inside
 * row content.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ChatHistorySheetCancelLabel(tokens: AppThemeTokens) {
    Text(cancelText(), color = tokens.text)
}
