/*
 * Renders the localized cancel label in the theme's muted color, as button content inside a row
 * scope.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ChatGuideReplaceCancelLabel(private val tokens: AppThemeTokens) {

    @Composable
    fun invoke(textButton: RowScope) {
        Text(
            text = uiText("取消", "Cancel"),
            color = tokens.muted
        )
    }
}
