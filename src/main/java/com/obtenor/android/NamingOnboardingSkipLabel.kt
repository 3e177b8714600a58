package com.obtenor.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * The label of [NamingOnboarding]'s skip button, muted like the back icon.
 */
@Composable
fun NamingOnboardingSkipLabel(tokens: AppThemeTokens, isEnglish: Boolean) {
    Text(onboardingText(isEnglish, "稍后设置", "Set up later"), color = tokens.muted, fontSize = 16.sp)
}
