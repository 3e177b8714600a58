/*
 * Builds the goal tab's state from the view model on every composition and hands it to the list
 * content through GoalHubListContentLambda. The active, completed and focused goals and the
 * progress share are derived here. The list state, the coroutine scope and the toggles are
 * remembered here and passed down. Opening the tab marks reminders as viewed.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The goal tab page: goals and reminders. Opening it counts both as viewed, which clears the goal
 * tab badge.
 */
@Composable
internal fun GoalTab(model: AvatarViewModel, tokens: AppThemeTokens) {
    val goals = activeGoals(model.goals)
    // Completed goals are picked by status here, apart from activeGoals.
    val completedGoals = model.goals.filter { it.status == "completed" }
    val selectedGoalIndex = clampedGoalIndex(model.selectedGoalIndex, goals)
    // getOrNull gives null when the index is outside goals, for example when there are no active
    // goals.
    val focusedGoal = goals.getOrNull(selectedGoalIndex)
    // The share of goals already completed.
    val progress = if (goals.isEmpty() && completedGoals.isEmpty()) 0f
    else completedGoals.size.toFloat() / (goals.size + completedGoals.size)
    // For progress, 3 active goals and 1 completed goal give 1 / 4 = 0.25. With no goals at all,
    // the guard gives 0 instead of dividing by zero.
    val uiState = GoalHubUiState(
        focusedGoal = focusedGoal,
        progress = progress,
        goals = goals,
        completedGoals = completedGoals,
        selectedGoalIndex = selectedGoalIndex,
        reminders = model.reminders,
        nextSuggestedAction = focusedGoal?.nextStep,
    )
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Plain remember is used, so both toggles and the draft idea reset when the tab leaves
    // composition.
    val showGoalOverview = remember { mutableStateOf(false) }
    val goalIdea = remember { mutableStateOf("") }
    val showCompletedGoals = remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once each time the tab enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.markReminderItemsViewed() }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = GoalHubListContentLambda(
            tokens, model, focusedGoal, progress, uiState, scope, listState,
            showGoalOverview, goalIdea, showCompletedGoals,
        ),
    )
}
