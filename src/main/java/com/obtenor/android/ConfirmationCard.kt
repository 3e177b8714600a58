package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The card for an action a reply proposed: its summary with Confirm and Cancel. A reminder also
 * says when notifications or exact alarms are off, with a button to turn each on.
 */
@Composable
internal fun ConfirmationCard(
    pending: PendingConfirmation,
    busy: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    onRequestNotifications: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onOpenExactAlarmSettings: () -> Unit,
    reminderNotificationPermissionReady: Boolean,
    reminderExactAlarmReady: Boolean,
    tokens: AppThemeTokens,
) {
    val reminder = pending.toolName == "reminder" || pending.toolName == "reminder_update"
    AppCard(tokens) {
        Text(uiText("需要你确认", "Needs your confirmation"), color = tokens.text, fontWeight = FontWeight.Bold)
        Text(pending.summary, color = tokens.text, style = MaterialTheme.typography.bodyMedium)
        if (reminder && !reminderNotificationPermissionReady) {
            Text(uiText("通知未开启，提醒可能无法送达。", "Notifications are off; the reminder may not reach you."), color = tokens.muted)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CompactSecondaryButton(uiText("开启通知", "Allow notifications"), tokens, onRequestNotifications)
                CompactSecondaryButton(uiText("通知设置", "Notification settings"), tokens, onOpenNotificationSettings)
            }
        }
        if (reminder && !reminderExactAlarmReady) {
            Text(uiText("精确闹钟未开启，提醒可能延迟。", "Exact alarms are off; the reminder may be late."), color = tokens.muted)
            CompactSecondaryButton(uiText("闹钟设置", "Alarm settings"), tokens, onOpenExactAlarmSettings)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CompactSecondaryButton(if (busy) uiText("确认中…", "Confirming…") else uiText("确认", "Confirm"), tokens, onConfirm, enabled = !busy)
            CompactSecondaryButton(cancelText(), tokens, onCancel, enabled = !busy)
        }
    }
}
