/*
 * Renders one chat-history row for a list index, deriving active and editing flags from the view
 * model and the shared editing state. Each callback is wrapped in a remembered action object,
 * reused across recompositions until its keys change. The three MutableState holders are shared by
 * every row this instance renders.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ChatHistoryItemContent(private val items: List<ChatSession>, private val model: AvatarViewModel, private val tokens: AppThemeTokens, private val onSelectSession: (ChatSession) -> Unit, private val editingSessionId: MutableState<String?>, private val editingTitle: MutableState<String>, private val pendingDeleteSessionId: MutableState<String?>) {
    @Composable
    operator fun invoke(@Suppress("unused") item: LazyItemScope, index: Int) {
        val session = items[index]
        val isActive = session.id == model.activeChatSessionId
        val isEditing = session.id == editingSessionId.value
        // Every row reads the same shared draft title, not just the row whose id matches the
        // editing id.
        val title = editingTitle.value
        // Keyed on the session, so a different session at this index gets a new action instead of
        // a stale one.
        val selectAction = remember(onSelectSession, session) { SelectSession(onSelectSession, session) }
        val beginEditingAction = remember(session) { BeginEditing(session, editingSessionId, editingTitle) }
        // Unkeyed, because this action only touches the shared holders captured at the row's first
        // composition.
        val onTitleChange = remember { EditingTitleChanged(editingTitle) }
        val commitEditingAction = remember(model, session) { CommitEditing(model, session, editingTitle, editingSessionId) }
        val cancelEditingAction = remember { CancelEditing(editingSessionId, editingTitle) }
        val activateSessionAction = remember(model, session) { ActivateSession(model, session) }
        val requestDeleteAction = remember(session) { RequestDelete(session, pendingDeleteSessionId) }

        ChatHistoryRow(
            session = session,
            isActive = isActive,
            isEditing = isEditing,
            editingTitle = title,
            tokens = tokens,
            onSelectSession = selectAction,
            onBeginEditing = beginEditingAction,
            onTitleChange = onTitleChange,
            onCommitEditing = commitEditingAction,
            onCancelEditing = cancelEditingAction,
            onActivateSession = activateSessionAction,
            onRequestDelete = requestDeleteAction
        )
    }
}
