/*
 * Draws the cancel label in a button's row, colored with the theme's text token.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CancelButtonText(tokens: AppThemeTokens) {
    Text(
        text = cancelText(),
        color = tokens.text
    )
}
