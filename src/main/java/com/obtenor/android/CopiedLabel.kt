/*
 * Shows a small "Copied" text, with Chinese and English wording passed to uiText, drawn in
 * tokens.muted with the theme's bodySmall style.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CopiedLabel(private val tokens: AppThemeTokens) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            text = uiText("已复制", "Copied"),
            color = tokens.muted,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
