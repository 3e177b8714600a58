/*
 * Draws one chat session in the history sheet and switches between a read view and an inline
 * rename form. The row keeps no state of its own: the caller decides whether it is active or being
 * edited, holds the draft title, and receives every action through a callback.
 */
package com.obtenor.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * One session in the history sheet: title, last message and time, with pin, rename and delete
 * buttons; the active session sits on the soft colour. While [isEditing] the row is a title field
 * with save and cancel instead, and tapping it selects nothing.
 */
@Composable
internal fun ChatHistoryRow(
    session: ChatSession,
    isActive: Boolean,
    isEditing: Boolean,
    editingTitle: String,
    tokens: AppThemeTokens,
    onSelectSession: () -> Unit,
    onBeginEditing: () -> Unit,
    onTitleChange: (String) -> Unit,
    onCommitEditing: () -> Unit,
    onCancelEditing: () -> Unit,
    onActivateSession: () -> Unit,
    onRequestDelete: () -> Unit,
) {
    // The whole surface is the tap target for selection, and the background colour is the only
    // visual sign of the active session.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clickable(enabled = !isEditing, onClick = onSelectSession),
        shape = ContinuousRoundedCornerShape(16.dp),
        color = if (isActive) tokens.soft else Color.Transparent,
    ) {
        if (isEditing) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The field shows the caller's draft title and reports each keystroke through
                // onTitleChange; nothing is stored until Save is pressed.
                SoftInputField(editingTitle, onTitleChange, uiText("对话名称", "Chat name"), tokens)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Save stays disabled for an empty or whitespace-only title such as "   ", so
                    // this button cannot commit a blank name.
                    CompactSecondaryButton(uiText("保存", "Save"), tokens, onCommitEditing, enabled = editingTitle.isNotBlank())
                    CompactSecondaryButton(cancelText(), tokens, onCancelEditing)
                }
            }
        } else {
            Row(
                modifier = Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 gives the text column only the width left after the three icon buttons,
                // so long titles are ellipsised instead of pushing the buttons off the row.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(session.title, color = tokens.text, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The time label and the last-message preview share one line, separated by two
                    // spaces, and are cut to a single line together.
                    Text(
                        "${chatTimeLabelFromEpoch(session.updatedAt)}  ${session.lastMessagePreview}",
                        color = tokens.muted,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Both the icon and its spoken label flip with the pinned flag, but the tap goes
                // to onActivateSession in both states.
                ChatIconButton(
                    if (session.pinned) AppIcon.PinOff else AppIcon.Pin,
                    if (session.pinned) uiText("取消置顶", "Unpin") else uiText("置顶", "Pin"),
                    tokens,
                    onClick = onActivateSession,
                )
                ChatIconButton(AppIcon.PenLine, uiText("重命名", "Rename"), tokens, onClick = onBeginEditing)
                // Delete only reports the request; confirming and removing the session are left to
                // the caller.
                ChatIconButton(AppIcon.Trash, uiText("删除", "Delete"), tokens, onClick = onRequestDelete)
            }
        }
    }
}

