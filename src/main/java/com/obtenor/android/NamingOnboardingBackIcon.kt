package com.obtenor.android

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The back arrow of [NamingOnboarding]'s top bar: 24dp, muted, described as "返回 / Back".
 */
@Composable
fun NamingOnboardingBackIcon(tokens: AppThemeTokens, isEnglish: Boolean) {
    Icon(Icons.Default.KeyboardArrowLeft, onboardingText(isEnglish, "返回", "Back"), Modifier.size(24.dp), tint = tokens.muted)
}
