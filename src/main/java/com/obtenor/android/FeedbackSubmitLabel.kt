/*
 * Renders a bold label inside a Row for the feedback submit button, with wording taken from the
 * view model's submitting flag.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.FeedbackSubmitLabel(model: AvatarViewModel) {
    Text(
        if (model.isSubmittingFeedback) {
            uiText("提交中", "Submitting")
        } else {
            uiText("提交", "Submit")
        },
        fontWeight = FontWeight.Bold
    )
}
