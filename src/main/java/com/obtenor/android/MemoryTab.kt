package com.obtenor.android

import androidx.compose.runtime.Composable

/**
 * The memory tab page: what the companion remembers about the user.
 */
@Composable
internal fun MemoryTab(model: AvatarViewModel, tokens: AppThemeTokens) {
}
