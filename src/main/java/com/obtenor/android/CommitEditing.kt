package com.obtenor.android

import androidx.compose.runtime.MutableState

/**
 * Saves the typed title as the session's name and leaves rename mode.
 */
internal class CommitEditing(
    private val model: AvatarViewModel,
    private val session: ChatSession,
    private val editingTitle: MutableState<String>,
    private val editingSessionId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        model.renameChatSession(session.id, editingTitle.value)
        editingSessionId.value = null
        editingTitle.value = ""
    }
}
