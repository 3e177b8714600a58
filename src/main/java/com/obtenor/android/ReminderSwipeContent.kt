/*
 * Renders a reminder card that can be dragged left to uncover a red delete action drawn beneath
 * it. The caller owns the offset states. The drag handler writes both dragOffsetPx and
 * targetOffsetPx, and the card is positioned from animatedOffsetPx. One pair of bounds, worked out
 * from the row width, is shared by the drag handler, the swipeDragStopped callback and the
 * animateSwipeBack effect, so all three clamp to the same range. Tapping the uncovered action sets
 * visible to false and then passes the reminder to onDelete.
 */
package com.obtenor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

internal class ReminderSwipeContent(
    private val dragOffsetPx: MutableState<Float>,
    private val targetOffsetPx: MutableState<Float>,
    private val animatedOffsetPx: State<Float>,
    private val tokens: AppThemeTokens,
    private val visible: MutableState<Boolean>,
    private val onDelete: (ReminderItem) -> Unit,
    private val reminder: ReminderItem
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // maxWidth is a Dp value, so the derived action width stays in dp until it is converted
        // with the current density below.
        val maxWidthPx = maxWidth
        // The delete action behind the row takes a quarter of the row width.
        val deleteActionWidth = maxWidthPx * 0.25f
        val deleteActionWidthPx = with(LocalDensity.current) { deleteActionWidth.toPx() }
        // Offsets run from minus the action width (fully open) to zero (closed). For example, a
        // 320dp row at density 2 gives an 80dp action, 160px, so the range is -160 to 0.
        val minDragPx = -deleteActionWidthPx
        val maxDragPx = 0f
        val dragState =
            rememberDraggableState { delta ->
                val nextOffset =
                    (dragOffsetPx.value + delta).coerceIn(minDragPx, maxDragPx)
                dragOffsetPx.value = nextOffset
                targetOffsetPx.value = nextOffset
            }
        // Keyed on the animated offset, so this effect restarts whenever that value changes and
        // hands animateSwipeBack the current bounds and state holders.
        LaunchedEffect(animatedOffsetPx.value) {
            animateSwipeBack(
                minDragPx = minDragPx,
                maxDragPx = maxDragPx,
                targetOffsetPx = targetOffsetPx,
                animatedOffsetPx = animatedOffsetPx,
                dragOffsetPx = dragOffsetPx
            )
        }

        // The action layer fills the parent and is clipped to the card's 14dp shape, so the red
        // area never shows outside the card's rounded outline.
        Box(
            modifier = Modifier.matchParentSize().clip(ContinuousRoundedCornerShape(14.dp)),
            contentAlignment = Alignment.CenterEnd
        ) {
            Box(
                modifier =
                    Modifier.width(deleteActionWidth)
                        .fillMaxHeight()
                        .background(Color(0xFFE25543))
                        .clickable {
                            // Visibility is cleared before onDelete runs.
                            visible.value = false
                            onDelete(reminder)
                        },
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    AppVectorIcon(icon = AppIcon.Trash, tint = Color.White, modifier = Modifier.size(21.dp))
                    Text(
                        uiText("删除", "Delete"),
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        // Declared after the action layer, so the card draws on top and hides the action until it
        // is offset left. The offset is rounded to whole pixels, and drag stops are handled by
        // swipeDragStopped with the same bounds as the drag handler.
        Surface(
            modifier =
                Modifier.fillMaxWidth()
                    .offset { IntOffset(animatedOffsetPx.value.roundToInt(), 0) }
                    .draggable(
                        state = dragState,
                        orientation = Orientation.Horizontal,
                        onDragStopped =
                            swipeDragStopped(
                                minDragPx = minDragPx,
                                maxDragPx = maxDragPx,
                                dragOffsetPx = dragOffsetPx,
                                targetOffsetPx = targetOffsetPx
                            )
                    ),
            shape = ContinuousRoundedCornerShape(14.dp),
            color = tokens.surface,
            tonalElevation = 3.dp,
            shadowElevation = 6.dp
        ) { ReminderSwipeItemBody(reminder = reminder, tokens = tokens) }
    }
}
