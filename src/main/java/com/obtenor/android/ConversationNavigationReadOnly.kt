package com.obtenor.android

import androidx.compose.runtime.Composable

/**
 * The read-only view that an in-chat navigation link opens above the current tab.
 */
@Composable
internal fun ConversationNavigationReadOnly(request: NavigationDestination, model: AvatarViewModel, tokens: AppThemeTokens) {
}
