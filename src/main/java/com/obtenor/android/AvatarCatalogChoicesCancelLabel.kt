/*
 * Draws the bilingual Cancel text for a button row, coloured with the theme's text token.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class AvatarCatalogChoicesCancelLabel(
    private val tokens: AppThemeTokens,
) {
    @Composable
    fun invoke(scope: RowScope) {
        Text(uiText("取消", "Cancel"), color = tokens.text)
    }
}
