package com.obtenor.android

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Holds one reminder row's swipe state for ReminderSwipeContent; the row leaves once deleted.
 */
@Composable
internal fun ReminderSwipeItem(reminder: ReminderItem, tokens: AppThemeTokens, onDelete: (ReminderItem) -> Unit) {
    val dragOffsetPx = remember { mutableStateOf(0f) }
    val targetOffsetPx = remember { mutableStateOf(0f) }
    val animatedOffsetPx = animateFloatAsState(targetOffsetPx.value, label = "reminderSwipe")
    val visible = remember { mutableStateOf(true) }
    val content = ReminderSwipeContent(dragOffsetPx, targetOffsetPx, animatedOffsetPx, tokens, visible, onDelete, reminder)
    AnimatedVisibility(visible.value) {
        BoxWithConstraints(Modifier.fillMaxWidth()) { with(content) { Content() } }
    }
}
