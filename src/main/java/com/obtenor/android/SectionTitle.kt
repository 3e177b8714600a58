package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Heading of a form section: a bold title over a muted one-paragraph explanation.
 */
@Composable
fun SectionTitle(
    title: String,
    subtitle: String,
    tokens: AppThemeTokens,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = title,
            color = tokens.text,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = subtitle,
            color = tokens.muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
