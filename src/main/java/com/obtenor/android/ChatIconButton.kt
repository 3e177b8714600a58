package com.obtenor.android

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * An icon button of the chat page and its history rows; [label] is what accessibility services
 * (and tests) read, the icon is dimmed while disabled.
 */
@Composable
internal fun ChatIconButton(icon: AppIcon, label: String, tokens: AppThemeTokens, enabled: Boolean = true, onClick: () -> Unit) {
    IconButton(onClick = onClick, enabled = enabled, modifier = Modifier.semantics { contentDescription = label }) {
        AppVectorIcon(icon, if (enabled) tokens.text else tokens.muted, Modifier.size(22.dp))
    }
}
