/*
 * Builds the chat history sheet body: a header with a new-chat button, a search field, a
 * date-grouped scrolling list of sessions and an optional status line. All state is hoisted: the
 * search text, the rename state and the pending-delete state arrive as MutableState owned by the
 * caller and are handed to every session row. Because each of these holds a single id, only one
 * session can be in edit or delete mode at a time.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ChatHistorySheetContent(
    model: AvatarViewModel,
    tokens: AppThemeTokens,
    filteredSessions: List<ChatSession>,
    onSelectSession: (String) -> Unit,
    searchQuery: androidx.compose.runtime.MutableState<String>,
    editingSessionId: androidx.compose.runtime.MutableState<String?>,
    editingTitle: androidx.compose.runtime.MutableState<String>,
    pendingDeleteSessionId: androidx.compose.runtime.MutableState<String?>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Weight makes the title block fill the leftover width, so the button keeps its
            // natural size at the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(chatHistoryTitleText(), color = tokens.text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(chatHistoryLocalOnlyText(), color = tokens.muted, style = MaterialTheme.typography.bodySmall)
            }
            Button(
                onClick = { model.createNewChatSession() },
                shape = ContinuousRoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = tokens.inverse, contentColor = tokens.inverseText),
                contentPadding = PaddingValues(horizontal = 14.dp),
            ) {
                // The description is null because the text beside the icon already names the
                // action.
                Icon(Icons.Rounded.Add, contentDescription = null)
                Text(chatHistoryNewChatText())
            }
        }
        // This composable only writes the query; it does not filter the list itself, so the rows
        // change only when a new filteredSessions is passed in.
        ChatHistorySearchField(query = searchQuery.value, onQueryChange = { searchQuery.value = it }, tokens = tokens)
        // The height is capped at 520dp so a long history scrolls inside the sheet instead of
        // making the sheet grow without limit.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 520.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // An empty list gets a single placeholder item, and the grouping loop below still runs
            // on it.
            if (filteredSessions.isEmpty()) {
                item {
                    ChatHistoryEmptyState(tokens = tokens)
                }
            }
            chatSessionsGroupedByDate(filteredSessions).forEach { group ->
                item {
                    ChatHistoryDateHeader(group = group, tokens = tokens)
                }
                // Keys are session ids, so ids must be unique across all groups, because Compose
                // rejects duplicate keys in one lazy list.
                items(group.sessions, key = { it.id }) { session ->
                    ChatHistorySessionRow(
                        session = session,
                        model = model,
                        tokens = tokens,
                        onSelectSession = onSelectSession,
                        editingSessionId = editingSessionId,
                        editingTitle = editingTitle,
                        pendingDeleteSessionId = pendingDeleteSessionId,
                    )
                }
            }
        }
        // Shown below the list only while the model holds a non-null status message.
        model.chatSessionStatus?.let {
            Text(it, color = tokens.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}
