/*
 * Shows a fact's value as composable content in the theme's body style, tinted with the token text
 * color at 90% opacity and cut off with an ellipsis after three lines.
 */
package com.obtenor.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class MemoryFactValueText(
    private val fact: MemoryFactUi,
    private val tokens: AppThemeTokens,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = fact.value,
            color = tokens.text.copy(alpha = 0.9f),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
