/*
 * Draws the bold label of the forget button inside a row, showing a working label while busy is
 * true; uiText receives a Chinese variant and an English variant of each label.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class MemoryFactForgetLabel(
    private val busy: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            uiText(if (busy) "处理中" else "遗忘", if (busy) "Working" else "Forget"),
            fontWeight = FontWeight.Bold,
        )
    }
}
