/*
 * Captures theme tokens, a view model, a goal item with a Float progress, UI state, a
 * CoroutineScope, a LazyListState and three MutableState holders. It then calls goalHubListContent
 * with them and the invoking LazyListScope last.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** Builds the goal hub list items in the given lazy list scope. */
internal class GoalHubListContentLambda(
val tokens: AppThemeTokens,
val model: AvatarViewModel,
val focusedGoal: GoalItem?,
val progress: Float,
val uiState: GoalHubUiState,
val scope: CoroutineScope,
val listState: LazyListState,
val showGoalOverview: MutableState<Boolean>,
val goalIdea: MutableState<String>,
val showCompletedGoals: MutableState<Boolean>
) : Function1<LazyListScope, Unit> {
override fun invoke(list: LazyListScope) {
// scope, listState and the MutableState holders are the same objects the creator holds, so work
// launched or state written through them is shared with it.
goalHubListContent(
tokens,
model,
focusedGoal,
progress,
uiState,
scope,
listState,
showGoalOverview,
goalIdea,
showCompletedGoals,
list
)
}
}
