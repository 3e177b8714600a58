/*
 * Shows a single bold, one-line label on the memory draft button, ellipsized if it lacks room; its
 * wording switches to a generating message while the model reports a memory import in progress.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

internal class ChatMemorySelectionButtonLabel(
    private val model: AvatarViewModel
) {

    @Composable
    fun RowScope.Content() {
        Text(
            if (model.isImportingMemory) {
                uiText("生成中", "Generating")
            } else {
                uiText("生成审核草稿", "Generate Draft")
            },
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis
        )
    }
}
