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
val item: GoalItem?,
val progress: Float,
val state: GoalHubUiState,
val scope: CoroutineScope,
val listState: LazyListState,
val state2: MutableState<Boolean>,
val state3: MutableState<String>,
val state4: MutableState<Boolean>
) : Function1<LazyListScope, Unit> {
override fun invoke(p1: LazyListScope) {
// scope, listState and the MutableState holders are the same objects the creator holds, so work
// launched or state written through them is shared with it.
goalHubListContent(
tokens,
model,
item,
progress,
state,
scope,
listState,
state2,
state3,
state4,
p1
)
}
}
