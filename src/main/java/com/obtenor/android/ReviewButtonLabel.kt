package com.obtenor.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Label of the button that opens the pending import for review.
 */
@Composable
fun ReviewButtonLabel(tokens: AppThemeTokens) {
    Text(uiText("去审核", "Review"), color = tokens.inverse, fontWeight = FontWeight.SemiBold)
}
