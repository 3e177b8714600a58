/*
 * Emits the icon, a 6dp gap and the label without a Row of its own, so they sit side by side only
 * inside a row-laid-out parent such as a button's content.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The shuffle button's content: an 18dp refresh icon without a description, then "换一批 / Shuffle".
 */
@Composable
fun NamingOnboardingTextButtonContent(tokens: AppThemeTokens, isEnglish: Boolean) {
    // The icon has no description because the label beside it names the action.
    Icon(Icons.Default.Refresh, null, Modifier.size(18.dp), tint = tokens.muted)
    Spacer(Modifier.width(6.dp))
    // The same muted tint as the icon, so the pair reads as one control.
    Text(onboardingText(isEnglish, "换一批", "Shuffle"), color = tokens.muted)
}
