/*
 * Draws the Settings vector icon at 20dp, tinted with the theme's muted color, by passing the
 * icon, color and size to AppVectorIcon.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class GoalMenuSettingsIcon(
    private val tokens: AppThemeTokens,
) {
    @Composable
    operator fun invoke() {
        AppVectorIcon(
            AppIcon.Settings,
            tokens.muted,
            Modifier.size(20.dp),
        )
    }
}
