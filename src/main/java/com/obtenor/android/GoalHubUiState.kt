/*
 * Bundles what the goal hub screen shows: goal lists, progress, selection, reminders and a
 * suggestion.
 */
package com.obtenor.android

internal data class GoalHubUiState(
    val focusedGoal: GoalItem?,
    val progress: Float,
    val goals: List<GoalItem>,
    val completedGoals: List<GoalItem>,
    val selectedGoalIndex: Int,
    val reminders: List<ReminderItem>,
    val nextSuggestedAction: String?,
)
