/*
 * Renders the localized continue label in the theme's main text color, so it reads stronger than
 * the muted cancel label.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ChatGuideReplaceContinueLabel(
    private val tokens: AppThemeTokens
) {

    @Composable
    fun invoke(textButton: RowScope) {
        Text(
            text = uiText("继续", "Continue"),
            color = tokens.text
        )
    }
}
