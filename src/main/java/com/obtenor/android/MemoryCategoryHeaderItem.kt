/*
 * Draws the top row of a memory category screen as a lazy-list item: a round back button, the
 * category title and subtitle, and a pill when the category is private. The inputs are fixed at
 * construction, and invoke draws them inside the given LazyItemScope, so an instance is called
 * like a composable item block.
 */
package com.obtenor.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class MemoryCategoryHeaderItem(
    private val onBack: () -> Unit,
    private val tokens: AppThemeTokens,
    private val category: MemoryCategorySummary,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The click is on the 42 dp circle itself, so a tap anywhere on the circle calls
            // onBack, not just a tap on the icon. The fill is tokens.surface at 94% alpha.
            Surface(
                modifier = Modifier
                    .size(42.dp)
                    .clickable(onClick = onBack),
                shape = CircleShape,
                color = tokens.surface.copy(alpha = 0.94f),
                shadowElevation = 2.dp,
            ) {
                MemoryCategoryIconContent(tokens = tokens)
            }
            // weight(1f) gives the text column all the width left after the back button and the
            // optional pill. Long titles then ellipsize instead of pushing the pill off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // The title is held to one line and the subtitle to two, and both are cut with an
                // ellipsis.
                Text(
                    text = category.title,
                    color = tokens.text,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = category.subtitle,
                    color = tokens.muted.copy(alpha = 0.74f),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The pill is added only for private categories. Otherwise the row holds just the
            // button and the text.
            if (category.isPrivate) {
                SoftStatusPill(
                    label = uiText("私密", "Private"),
                    tokens = tokens,
                )
            }
        }
    }
}
