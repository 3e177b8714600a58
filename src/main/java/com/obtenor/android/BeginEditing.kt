package com.obtenor.android

import androidx.compose.runtime.MutableState

/**
 * Puts the row in rename mode, starting from the session's current title.
 */
internal class BeginEditing(
    private val session: ChatSession,
    private val editingSessionId: MutableState<String?>,
    private val editingTitle: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        editingTitle.value = session.title
        editingSessionId.value = session.id
    }
}
