/*
 * Renders one goal from the shared list as a clickable rounded surface in a lazy list, looked up
 * by its index. Tapping it stores that index as the view model's selected goal, clears the shared
 * overview flag, and scrolls the list back to the first item.
 */
package com.obtenor.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GoalItemContent(
    private val goals: List<GoalItem>,
    private val model: AvatarViewModel,
    private val navigationScope: CoroutineScope,
    private val listState: LazyListState,
    private val tokens: AppThemeTokens,
    private val showGoalOverview: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Throws if index falls outside goals, so the caller must pass indices below its size.
        val goal = goals[index]
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button) {
                    model.selectedGoalIndex = index
                    showGoalOverview.value = false
                    // animateScrollToItem suspends, so it runs in the given coroutine scope rather
                    // than in the click handler.
                    navigationScope.launch {
                        listState.animateScrollToItem(0)
                    }
                },
            shape = ContinuousRoundedCornerShape(18.dp),
            color = tokens.surface
        ) {
            GoalCardContent(goal, tokens)
        }
    }
}
