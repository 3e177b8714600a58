/*
 * Clears both shared rename slots: no session stays in edit mode and the draft title is emptied.
 */
package com.obtenor.android

import androidx.compose.runtime.MutableState

/**
 * Leaves rename mode without saving.
 */
internal class CancelEditing(
    private val editingSessionId: MutableState<String?>,
    private val editingTitle: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        editingSessionId.value = null
        editingTitle.value = ""
    }
}
