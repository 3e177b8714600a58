/*
 * Shows a localized cancel label in the theme's text color, for use inside a row.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.BenefitCommerceSheetCancelText(tokens: AppThemeTokens) {
    Text(
        uiText("取消", "Cancel"),
        color = tokens.text
    )
}
