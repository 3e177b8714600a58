package com.obtenor.android

import androidx.compose.runtime.Composable

/**
 * The goal tab page: goals and reminders.
 */
@Composable
internal fun GoalTab(model: AvatarViewModel, tokens: AppThemeTokens) {
}
