package com.obtenor.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The onDragStopped of a row that slides left to [minDragPx] (open) and back to [maxDragPx]
 * (closed): it settles open or closed as settleSwipeableDelete decides.
 */
internal fun swipeDragStopped(
    minDragPx: Float,
    maxDragPx: Float,
    dragOffsetPx: MutableState<Float>,
    targetOffsetPx: MutableState<Float>,
): suspend CoroutineScope.(Float) -> Unit = { velocity ->
    settleSwipeableDelete(minDragPx, maxDragPx, dragOffsetPx, targetOffsetPx, velocity)
}
