/*
 * Implements a swipe-to-delete row in Compose, where the content box is dragged left to uncover a
 * delete action behind it. Three caller-supplied states work together. The drag writes both the
 * raw drag offset and the target offset. The read-only animated offset drives the drawn position
 * and the width of the action. When a drag stops, settleSwipe gets the drag bounds. Each change of
 * the animated value reruns settleTarget with the same bounds. Tapping the uncovered action clears
 * the shared visible flag and then calls onDelete.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Offsets are in pixels and negative to the left, so an open row has a value between maxDragPx and
 * zero.
 */
private class SwipeableDeleteContainerBoxContent(
    private val dragOffsetPx: MutableState<Float>,
    private val targetOffsetPx: MutableState<Float>,
    private val animatedOffsetPx: State<Float>,
    private val revealShape: Shape,
    private val tokens: AppThemeTokens,
    private val enabled: Boolean,
    private val visible: MutableState<Boolean>,
    private val onDelete: () -> Unit,
    private val content: @Composable () -> Unit
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        val density = LocalDensity.current
        // The delete action can be revealed up to a quarter of the available width.
        val revealMaxPx = with(density) { (boxScope.maxWidth * 0.25f).toPx() }
        val maxDragPx = -revealMaxPx
        // Each delta is added to the last drag value and clamped to the range. With a limit of
        // -90px, a value of -80 plus a delta of -30 stays at -90. Setting the target to the same
        // value keeps it under the finger while dragging.
        val draggableState = rememberDraggableState { delta ->
            val nextValue = (dragOffsetPx.value + delta).coerceIn(maxDragPx, 0f)
            dragOffsetPx.value = nextValue
            targetOffsetPx.value = nextValue
        }
        // Keyed on the animated value, so the effect restarts on every animation frame that
        // changes it.
        LaunchedEffect(animatedOffsetPx.value) {
            settleTarget(maxDragPx, 0f, targetOffsetPx, animatedOffsetPx, dragOffsetPx)
        }
        // Negating the animated offset gives the uncovered width. An offset of -45px reveals 45px,
        // and any positive offset is clamped to zero.
        val revealWidthPx = (-animatedOffsetPx.value).coerceIn(0f, revealMaxPx)
        val revealWidth = with(density) { revealWidthPx.toDp() }
        // While the row is closed the action is not composed at all.
        if (revealWidth > 0.dp) {
            Box(
                with(boxScope) { Modifier.matchParentSize() }
                    .clip(revealShape),
                contentAlignment = Alignment.CenterEnd
            ) {
                // Deleting is only allowed once the row is almost fully swiped open.
                val deleteEnabled = enabled && animatedOffsetPx.value <= maxDragPx * 0.95f
                Box(
                    Modifier
                        .width(revealWidth)
                        .fillMaxHeight()
                        .background(Color(0xFFE25543))
                        .testTag("swipe-delete-action")
                        .clickable(enabled = deleteEnabled) {
                            // The shared visible flag is cleared before onDelete is called.
                            visible.value = false
                            onDelete()
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        AppVectorIcon(AppIcon.Trash, Color.White, Modifier.size(21.dp))
                        Text(
                            uiText("\u5220\u9664", "Delete"),
                            color = Color.White,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
        // Declared after the action, so it is drawn over it. The panel colour is forced opaque so
        // the action cannot show through. The offset is read inside the lambda and rounded to
        // whole pixels.
        Box(
            Modifier
                .fillMaxWidth()
                .offset { IntOffset(animatedOffsetPx.value.roundToInt(), 0) }
                .background(tokens.panel.copy(alpha = 1f), revealShape)
                .draggable(
                    state = draggableState,
                    orientation = Orientation.Horizontal,
                    enabled = enabled,
                    onDragStopped = {
                        settleSwipe(
                            maxDragPx = maxDragPx,
                            minDragPx = 0f,
                            dragOffsetPx = dragOffsetPx,
                            targetOffsetPx = targetOffsetPx
                        )
                    }
                ),
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}
