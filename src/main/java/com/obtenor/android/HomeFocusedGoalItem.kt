/*
 * Lazy-list item that forwards the focused goal, its progress, the hub state and the view model to
 * FocusedGoalDashboard. focusedGoal may be null, and the dashboard decides what to draw in that
 * case.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.HomeFocusedGoalItem(
    focusedGoal: GoalItem?,
    progress: Float,
    uiState: GoalHubUiState,
    model: AvatarViewModel,
    tokens: AppThemeTokens
) {
    FocusedGoalDashboard(
        goal = focusedGoal,
        progress = progress,
        uiState = uiState,
        model = model,
        tokens = tokens
    )
}
