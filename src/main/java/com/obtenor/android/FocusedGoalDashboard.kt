/*
 * Shows one goal chosen by the caller, along with its position in uiState.goals, and keeps
 * remembered local state for the menu popup, the goal being edited, the goal being deleted and the
 * sideways swipe offset. Dragging the title block moves it by the accumulated offset, and when the
 * drag stops settleGoalSwipe works with the model to decide what follows. The menu panel is handed
 * the editing and deleting holders; a non-null value in either opens the matching dialog below the
 * card.
 */
package com.obtenor.android

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import kotlin.math.roundToInt

/**
 * The goal in focus: title (swipe sideways for the previous or next goal), next step and the
 * share of goals completed; its menu edits or deletes it, and "open next step" takes it to chat.
 * With no goal, an empty state.
 */
@Composable
internal fun FocusedGoalDashboard(
    goal: GoalItem?,
    progress: Float,
    uiState: GoalHubUiState,
    model: AvatarViewModel,
    tokens: AppThemeTokens,
) {
    // A null goal returns before any remember call, so the menu, dialog and swipe state exist only
    // while a goal is shown and start fresh when one appears.
    if (goal == null) {
        EmptyStateCard(
            title = uiText("还没有目标", "No goal yet"),
            subtitle = uiText("写下一个想法，小伴会帮你整理成目标。", "Write down an idea and your companion will shape it into a goal."),
            tokens = tokens,
        )
        return
    }
    // These holders have no key, so they survive a change of goal; an open menu or dialog stays
    // tied to the goal it was opened for.
    val goalMenuOpen = remember { mutableStateOf(false) }
    val editingGoal = remember { mutableStateOf<GoalItem?>(null) }
    val deletingGoal = remember { mutableStateOf<GoalItem?>(null) }
    val goalSwipeOffset = remember { mutableStateOf(0f) }
    // Each horizontal drag delta, in pixels, is added to goalSwipeOffset, which the offset lambda
    // below reads when the column is placed.
    val swipeState = rememberDraggableState { delta -> goalSwipeOffset.value += delta }
    AppCard(tokens) {
        CompactRow {
            // selectedGoalIndex is zero-based, hence the +1: index 0 of 3 goals reads "Goal 1 of
            // 3".
            Text(
                uiText("当前目标 ${uiState.selectedGoalIndex + 1} / ${uiState.goals.size}", "Goal ${uiState.selectedGoalIndex + 1} of ${uiState.goals.size}"),
                color = tokens.muted,
                style = MaterialTheme.typography.labelMedium,
            )
            // A weighted spacer pushes the menu button to the end of the row.
            Spacer(Modifier.weight(1f))
            Box {
                IconButton(
                    onClick = { goalMenuOpen.value = true },
                    modifier = Modifier.semantics { contentDescription = uiText("目标菜单", "Goal menu") },
                ) { GoalMenuSettingsIcon(tokens).invoke() }
                // The popup exists only while goalMenuOpen is true, and dismissing it sets the
                // flag back to false.
                if (goalMenuOpen.value) {
                    Popup(onDismissRequest = { goalMenuOpen.value = false }) {
                        GoalMenuPanel(tokens, goalMenuOpen, editingGoal, goal, deletingGoal).invoke()
                    }
                }
            }
        }
        // Only this title and next-step column follows the finger. The counter, progress bar and
        // buttons stay fixed, and onDragStopped passes the fling velocity to settleGoalSwipe.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(goalSwipeOffset.value.roundToInt(), 0) }
                .draggable(
                    state = swipeState,
                    orientation = Orientation.Horizontal,
                    onDragStopped = { velocity -> settleGoalSwipe(model, goalSwipeOffset, velocity) },
                ),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(goal.title, color = tokens.text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // A null or blank next step shows a prompt to talk with the companion.
            Text(
                goal.nextStep?.takeIf { it.isNotBlank() } ?: uiText("下一步还没定，和小伴聊聊吧。", "No next step yet; talk it over with your companion."),
                color = tokens.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Progress comes from the caller as a value between 0 and 1 and is not computed from this
        // goal.
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth(), color = tokens.inverse, trackColor = tokens.soft)
        CompactRow {
            // Previous and Next are disabled with fewer than two goals, since there is nothing to
            // switch to.
            CompactSecondaryButton(uiText("上一个", "Previous"), tokens, model::selectPreviousGoal, enabled = uiState.goals.size > 1)
            CompactSecondaryButton(uiText("下一个", "Next"), tokens, model::selectNextGoal, enabled = uiState.goals.size > 1)
        }
        // Model.openGoalNextStep receives the goal shown here, not the goal at selectedGoalIndex.
        ActionButton(uiText("推进下一步", "Open next step"), highlighted = true, tokens = tokens) { model.openGoalNextStep(goal) }
    }
    // remember(editing) refills both fields each time a different goal is opened, so edits
    // abandoned by dismissing are not carried over.
    editingGoal.value?.let { editing ->
        val title = remember(editing) { mutableStateOf(editing.title) }
        // A null next step starts as an empty field, so saving without typing passes an empty
        // string to updateGoal.
        val nextStep = remember(editing) { mutableStateOf(editing.nextStep.orEmpty()) }
        // Dismissing, cancelling and saving all set editingGoal to null, which closes the dialog;
        // only saving calls updateGoal, with the fields as they stand.
        AlertDialog(
            onDismissRequest = { editingGoal.value = null },
            title = { Text(uiText("修改目标", "Edit goal")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    SoftInputField(title.value, { title.value = it }, uiText("目标标题", "Goal title"), tokens)
                    SoftInputField(nextStep.value, { nextStep.value = it }, uiText("下一步", "Next step"), tokens)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    model.updateGoal(editing, title.value, nextStep.value)
                    editingGoal.value = null
                }) { with(GoalEditDialogSaveLabel(tokens)) { invoke() } }
            },
            dismissButton = {
                TextButton(onClick = { editingGoal.value = null }) { with(GoalEditDialogCancelLabel(tokens)) { invoke() } }
            },
            containerColor = tokens.panel,
        )
    }
    // Confirming calls deleteGoal before it clears the holder; tapping outside or cancelling only
    // clears the holder, so nothing is deleted.
    deletingGoal.value?.let { deleting ->
        AlertDialog(
            onDismissRequest = { deletingGoal.value = null },
            title = { Text(uiText("删除这个目标？", "Delete this goal?")) },
            text = { Text(deleting.title) },
            confirmButton = {
                TextButton(onClick = {
                    model.deleteGoal(deleting)
                    deletingGoal.value = null
                }) { Text(uiText("确认删除", "Confirm delete"), color = tokens.error) }
            },
            dismissButton = {
                TextButton(onClick = { deletingGoal.value = null }) { with(FocusedGoalDashboardCancelLabel(tokens)) { invoke() } }
            },
            containerColor = tokens.panel,
        )
    }
}
