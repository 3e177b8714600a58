package com.obtenor.android

import androidx.compose.runtime.Composable

/**
 * The account tab page: sign-in, profile and settings.
 */
@Composable
internal fun AccountTab(model: AvatarViewModel, tokens: AppThemeTokens) {
}
