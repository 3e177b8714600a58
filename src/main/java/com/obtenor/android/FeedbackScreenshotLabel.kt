/*
 * Renders a bold label inside a Row for the feedback screenshot button, with wording that follows
 * whether a screenshot payload is held.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.FeedbackScreenshotLabel(screenshot: MutableState<FeedbackScreenshotPayload?>) {
    Text(
        if (screenshot.value == null) {
            uiText("选择截图", "Choose screenshot")
        } else {
            uiText("移除截图", "Remove screenshot")
        },
        fontWeight = FontWeight.Bold
    )
}
