/*
 * Adds the goal hub's items to the lazy list it is given, in a fixed order, using state that
 * GoalTab computes. Every item has a key, so rows keep their identity across recompositions. The
 * caller owns the overview toggle, the completed toggle and the idea text. They are read here and
 * changed by the buttons and the field. Goal creation and reminder hiding go to the view model.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The goal hub's items: header, focused goal, a new goal from an idea, the goal overview (its
 * cards open on demand), completed goals and the reminders, which swipe left to hide.
 */
internal fun goalHubListContent(
    tokens: AppThemeTokens,
    model: AvatarViewModel,
    focusedGoal: GoalItem?,
    progress: Float,
    uiState: GoalHubUiState,
    scope: CoroutineScope,
    listState: LazyListState,
    showGoalOverview: MutableState<Boolean>,
    goalIdea: MutableState<String>,
    showCompletedGoals: MutableState<Boolean>,
    list: LazyListScope,
) = with(list) {
    item(key = "header") { HomeEditorialHeaderItem(tokens, model) }
    // The status line appears only while overviewError is non-null.
    model.overviewError?.let { status ->
        item(key = "status") { Text(status, color = tokens.muted, style = MaterialTheme.typography.bodySmall) }
    }
    item(key = "focused") { HomeFocusedGoalItem(focusedGoal, progress, uiState, model, tokens) }
    item(key = "idea") {
        AppCard(tokens) {
            SoftInputField(
                value = goalIdea.value,
                onValueChange = { goalIdea.value = it },
                label = uiText("新目标", "New goal"),
                tokens = tokens,
                placeholder = uiText("写下一个想法，小伴帮你整理成目标", "Write an idea; your companion shapes it into a goal"),
            )
            ActionButton(uiText("保存为目标", "Save as goal"), highlighted = true, tokens = tokens) {
                model.createGoalFromIdea(goalIdea.value)
                // The field is cleared as soon as the request is made, whatever its outcome. An
                // empty idea is still passed to createGoalFromIdea as typed.
                goalIdea.value = ""
            }
        }
    }
    // With fewer than two active goals there is neither an overview toggle nor an overview list.
    if (uiState.goals.size > 1) {
        item(key = "overview") {
            CompactSecondaryButton(
                label = if (showGoalOverview.value) uiText("收起目标", "Hide goals") else uiText("全部目标（${uiState.goals.size}）", "All goals (${uiState.goals.size})"),
                tokens = tokens,
                onClick = { showGoalOverview.value = !showGoalOverview.value },
            )
        }
        if (showGoalOverview.value) {
            // One GoalItemContent is built for the whole overview and shared by every row. It also
            // gets the scope, the list state and the overview toggle.
            val goalItem = GoalItemContent(uiState.goals, model, scope, listState, tokens, showGoalOverview)
            // Keys fall back to the title when a goal has no id. Lazy list keys must be unique, so
            // goals without an id need distinct titles.
            items(uiState.goals.size, key = { "goal:${uiState.goals[it].id ?: uiState.goals[it].title}" }) { index ->
                with(goalItem) { invoke(index) }
            }
        }
    }
    if (uiState.completedGoals.isNotEmpty()) {
        item(key = "completed") {
            CompactSecondaryButton(
                label = uiText("已完成（${uiState.completedGoals.size}）", "Completed (${uiState.completedGoals.size})"),
                tokens = tokens,
                onClick = { showCompletedGoals.value = !showCompletedGoals.value },
            )
        }
        if (showCompletedGoals.value) {
            // The done: prefix keeps these keys apart from the goal: keys of the active goals.
            items(uiState.completedGoals, key = { "done:${it.id ?: it.title}" }) { goal -> GoalCardContent(goal, tokens) }
        }
    }
    item(key = "reminders") {
        SectionTitle(uiText("提醒", "Reminders"), uiText("向左滑动可隐藏", "Swipe left to hide"), tokens)
    }
    if (uiState.reminders.isEmpty()) {
        item(key = "no-reminders") {
            EmptyStateCard(
                title = uiText("暂无提醒", "No reminders"),
                subtitle = uiText("在聊天里让小伴提醒你，确认后会出现在这里。", "Ask your companion in chat; confirmed reminders show up here."),
                tokens = tokens,
            )
        }
    } else {
        // Each reminder row is given model.hideReminder. Its key falls back to the title in the
        // same way as the goal keys.
        items(uiState.reminders, key = { "reminder:${it.id ?: it.title}" }) { reminder ->
            ReminderSwipeItem(reminder, tokens, model::hideReminder)
        }
    }
}
