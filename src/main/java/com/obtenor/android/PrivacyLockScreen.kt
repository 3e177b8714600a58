package com.obtenor.android

import androidx.compose.runtime.Composable

/**
 * The privacy-lock settings (on/off, grace period). Empty here: the gates issue writes it.
 */
@Composable
fun PrivacyLockScreen(model: AvatarViewModel, tokens: AppThemeTokens) {
}
