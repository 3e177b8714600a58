package com.obtenor.android

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Hairline between two AccountListRows, indented to start under the row text rather than the
 * icon.
 */
@Composable
fun AccountGroupDivider(tokens: AppThemeTokens) {
    HorizontalDivider(
        modifier = Modifier.padding(start = 52.dp, end = 16.dp),
        thickness = 0.5.dp,
        color = tokens.line,
    )
}
