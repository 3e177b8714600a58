package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * One history list item: the session's row with its actions bound to the sheet's shared edit and
 * delete state; selecting hands the session id to [onSelectSession].
 */
@Composable
internal fun LazyItemScope.ChatHistorySessionRow(
    session: ChatSession,
    model: AvatarViewModel,
    tokens: AppThemeTokens,
    onSelectSession: (String) -> Unit,
    editingSessionId: MutableState<String?>,
    editingTitle: MutableState<String>,
    pendingDeleteSessionId: MutableState<String?>,
) {
    ChatHistoryItemContent(listOf(session), model, tokens, { onSelectSession(it.id) }, editingSessionId, editingTitle, pendingDeleteSessionId)
        .invoke(this, 0)
}
