/*
 * Renders one bold text badge with fixed padding. The text uses the small label typography and the
 * theme tokens' inverse color.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class WeatherBadgeContent(
    private val tokens: AppThemeTokens,
    private val badgeText: String,
) {
    @Composable
    operator fun invoke() {
        // maxLines = 1 keeps a long badge string on a single line instead of letting it wrap.
        Text(
            text = badgeText,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = tokens.inverse,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
