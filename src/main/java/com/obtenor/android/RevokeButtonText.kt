/*
 * Shows the localized "Revoke" label in the theme's inverse color, for use inside a Row such as a
 * button's content.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.RevokeButtonText(tokens: AppThemeTokens) {
    Text(uiText("撤销授权", "Revoke"), color = tokens.inverse)
}
