package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Full-width card on the theme surface with the card shadow. The content is stacked in a padded
 * column with 8 dp between children.
 */
@Composable
fun AppCard(
    tokens: AppThemeTokens,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = ContinuousRoundedCornerShape(22.dp)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .appShadow(AppShadowStyle.Card, tokens, shape),
        shape = shape,
        color = tokens.surface,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}
