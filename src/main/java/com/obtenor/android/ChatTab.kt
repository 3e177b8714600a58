package com.obtenor.android

import androidx.compose.runtime.Composable

/**
 * The chat tab page: messages with the companion.
 */
@Composable
internal fun ChatTab(model: AvatarViewModel, tokens: AppThemeTokens) {
}
