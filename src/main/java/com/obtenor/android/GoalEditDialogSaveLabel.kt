/*
 * Draws a bold Save label from uiText, colored with tokens.inverse rather than tokens.text like
 * the cancel labels, callable only from Row-scoped content.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class GoalEditDialogSaveLabel(
    private val tokens: AppThemeTokens,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            uiText("保存", "Save"),
            color = tokens.inverse,
            fontWeight = FontWeight.Bold,
        )
    }
}
