/*
 * Draws a Cancel label from uiText's Chinese and English strings in tokens.text, callable only
 * from Row-scoped content such as a button body.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class GoalEditDialogCancelLabel(
    private val tokens: AppThemeTokens,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            uiText("取消", "Cancel"),
            color = tokens.text,
        )
    }
}
