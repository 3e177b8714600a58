/*
 * Labels the apply button from the model's isApplyingMemory flag as read at composition, passing
 * the same English string as both uiText variants.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class MemoryImportApplyLabel(
    private val model: AvatarViewModel,
) {
    @Composable
    operator fun RowScope.invoke() {
        val label = if (model.isApplyingMemory) "Applying" else "Apply Draft"
        Text(uiText(label, label))
    }
}
