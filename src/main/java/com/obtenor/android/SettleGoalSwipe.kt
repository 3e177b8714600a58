package com.obtenor.android

import androidx.compose.runtime.MutableState

// A long enough drag or a fast enough fling switches the goal; the card snaps back either way.
internal suspend fun settleGoalSwipe(
    model: AvatarViewModel,
    goalSwipeOffset: MutableState<Float>,
    offset: Float
) {
    when {
        // The leftward (negative) side is checked first, and both tests are inclusive: exactly -56
        // switches goals.
        goalSwipeOffset.value <= -56f || offset <= -620f -> model.selectNextGoal()
        goalSwipeOffset.value >= 56f || offset >= 620f -> model.selectPreviousGoal()
    }
    goalSwipeOffset.value = 0f
}
