package com.obtenor.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Card that holds an account form or panel; it looks exactly like AppCard.
 */
@Composable
fun AccountCard(
    tokens: AppThemeTokens,
    content: @Composable ColumnScope.() -> Unit,
) {
    AppCard(tokens, content)
}
