package com.obtenor.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One rounded group of the account list. The rows are stacked without gaps; callers put an
 * AccountGroupDivider between them.
 */
@Composable
fun AccountListGroup(
    tokens: AppThemeTokens,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = ContinuousRoundedCornerShape(22.dp)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .appShadow(AppShadowStyle.Compact, tokens, shape),
        shape = shape,
        color = tokens.surface,
    ) {
        Column(modifier = Modifier.padding(vertical = 4.dp), content = content)
    }
}
