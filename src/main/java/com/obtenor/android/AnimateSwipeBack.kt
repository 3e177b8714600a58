package com.obtenor.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Once a swiped row's animation rests on its target, the drag offset rests there too, inside
 * [minDragPx, maxDragPx], so the next drag starts where the row is drawn.
 */
internal fun animateSwipeBack(
    minDragPx: Float,
    maxDragPx: Float,
    targetOffsetPx: MutableState<Float>,
    animatedOffsetPx: State<Float>,
    dragOffsetPx: MutableState<Float>,
) {
    if (animatedOffsetPx.value == targetOffsetPx.value) {
        dragOffsetPx.value = targetOffsetPx.value.coerceIn(minDragPx, maxDragPx)
    }
}
