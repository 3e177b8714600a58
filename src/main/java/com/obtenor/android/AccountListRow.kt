/*
 * Lays out one account-list entry as a single clickable row. The row holds a fixed-size leading
 * icon, a text column that takes the leftover width, and a trailing arrow, and its padding sits
 * inside the click area.
 */
package com.obtenor.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * A tappable row of an AccountListGroup: icon, title over a muted subtitle, and a chevron. The
 * whole row runs onClick.
 */
@Composable
fun AccountListRow(
    icon: AppIcon,
    title: String,
    subtitle: String,
    tokens: AppThemeTokens,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the ripple and the tap area also cover the padding.
    // Putting padding first would shrink the touch target to the bare content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The 22 dp icon takes the title colour, not the muted one.
        AppVectorIcon(icon, tokens.text, Modifier.size(22.dp))
        // weight(1f) gives the text column all the width left after the icon and the 20 dp
        // chevron, so long text never pushes the chevron off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The title has no maxLines, so a long title wraps onto further lines.
            Text(
                text = title,
                color = tokens.text,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The subtitle is capped at two lines and ends in an ellipsis.
            Text(
                text = subtitle,
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The AutoMirrored arrow flips in right-to-left layouts. It has no content description
        // because the title text already names the row.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = tokens.muted,
        )
    }
}
