package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Header of a memory sub-page: a back button, the page icon and title, and an optional trailing
 * action at the end of the row.
 */
@Composable
fun InterestCardsHeader(
    title: String,
    onBack: () -> Unit,
    trailing: (@Composable () -> Unit)?,
    icon: AppIcon,
    tokens: AppThemeTokens,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompactSecondaryButton(uiText("返回", "Back"), tokens, onBack)
        AppVectorIcon(icon, tokens.text, Modifier.size(20.dp))
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = tokens.text,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        trailing?.invoke()
    }
}
