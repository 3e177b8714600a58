package com.obtenor.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.settleSwipeableDelete(
    openOffset: Float,
    closedOffset: Float,
    dragOffsetPx: MutableState<Float>,
    targetOffsetPx: MutableState<Float>,
    initialVelocityPxPerSecond: Float
) {
    val createdBeforeTarget = dragOffsetPx.value
    // Settle open once the drag has covered at least 52% of the way to the open offset.
    val targetIsOpen = createdBeforeTarget <= openOffset * 0.52f
    val targetValue = if (targetIsOpen) {
        openOffset
    } else {
        closedOffset
    }
    targetOffsetPx.value = targetValue
    // Snaps straight to the target without animating, leaving both states equal.
    dragOffsetPx.value = targetOffsetPx.value
}
