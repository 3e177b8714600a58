/*
 * Confirm button for forgetting a memory fact: a click asks the view model to forget the fact by
 * id and title, then sets the pending state to null.
 */
package com.obtenor.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun ForgetFactButton(
    model: AvatarViewModel,
    fact: MemoryFactUi,
    pendingForgetFact: MutableState<MemoryFactUi?>
) {
    // Forgets the fact and closes the confirmation dialog.
    val onClick = remember(model, fact) {
        {
            model.forgetStableMemory(fact.id, fact.title)
            pendingForgetFact.value = null
        }
    }
    TextButton(
        onClick = onClick,
        enabled = !model.busyStableMemoryFactIds.contains(fact.id)
    ) {
        Text(
            uiText("\u5FD8\u8BB0", "Forget"),
            fontWeight = FontWeight.SemiBold
        )
    }
}
