/*
 * Renders a shadowed popup with Edit and Delete rows for one goal. A tap on either row writes
 * false to the shared goalMenuOpen state, then puts currentGoal into editingGoal or deletingGoal.
 * The panel only writes these states; code that reads them decides what follows.
 */
package com.obtenor.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class GoalMenuPanel(
    private val tokens: AppThemeTokens,
    private val goalMenuOpen: MutableState<Boolean>,
    private val editingGoal: MutableState<GoalItem?>,
    private val currentGoal: GoalItem,
    private val deletingGoal: MutableState<GoalItem?>,
) {
    @Composable
    operator fun invoke() {
        // IntrinsicSize.Max makes the surface as wide as its widest row, and fillMaxWidth on each
        // row then stretches both to that width, so a short label still gets a full-width tap
        // target.
        Surface(
            modifier = Modifier.width(IntrinsicSize.Max),
            shape = ContinuousRoundedCornerShape(10.dp),
            color = tokens.panel,
            shadowElevation = 6.dp,
        ) {
            Column(
                modifier = Modifier
                    .wrapContentWidth()
                    .padding(vertical = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Keying remember on the states and the goal keeps one click lambda across
                // recompositions, rebuilt only when one of them changes; padding after clickable
                // puts the 14dp by 10dp padding inside the touch and ripple area.
                Text(
                    uiText("修改", "Edit"),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            onClick = remember(goalMenuOpen, editingGoal, currentGoal) {
                                {
                                    goalMenuOpen.value = false
                                    editingGoal.value = currentGoal
                                }
                            },
                        )
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    color = tokens.text,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Laid out like Edit, but tinted with a fixed color instead of a theme token, so
                // it looks the same in every theme; a tap puts the goal into deletingGoal.
                Text(
                    uiText("删除", "Delete"),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            onClick = remember(goalMenuOpen, deletingGoal, currentGoal) {
                                {
                                    goalMenuOpen.value = false
                                    deletingGoal.value = currentGoal
                                }
                            },
                        )
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    color = Color(0xFFC45E43),
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
