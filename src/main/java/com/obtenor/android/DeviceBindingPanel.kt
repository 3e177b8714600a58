/*
 * Draws the Device & permissions section purely from the AccountUiState it is given and keeps no
 * state of its own, so what it shows changes only when the caller passes a new uiState. Every
 * button hands its tap to a callback in AccountUiActions, except the test reminder, which goes to
 * onPostTestReminder. One card holds device facts and sync; the other holds notification,
 * exact-alarm and voice readiness.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * The Device & permissions section: this device's time zone, locale, coarse place and sync, then
 * notification and exact-alarm readiness with their settings, the voice input status and a test reminder.
 */
@Composable
internal fun DeviceBindingPanel(
    uiState: AccountUiState,
    actions: AccountUiActions,
    tokens: AppThemeTokens,
    onPostTestReminder: () -> Unit,
) {
    // Spacing of 14dp separates the title and the two cards.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SectionTitle(uiText("设备与权限", "Device & permissions"), uiText("本机信息、通知与提醒", "This device, notifications and reminders"), tokens)
        AccountCard(tokens) {
            val device = uiState.deviceContext
            // Zone id and locale tag are joined with a middle dot, for example "Asia/Shanghai ·
            // zh-CN".
            Text("${device.timeZoneId} · ${device.localeTag}", color = tokens.text, style = MaterialTheme.typography.bodyMedium)
            // A null coarse location label shows the "Location not used" text instead of an empty
            // line.
            Text(
                device.coarseLocationLabel ?: uiText("未使用位置", "Location not used"),
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            // The last-sync suffix is added only when lastSyncAt is non-null: 2 devices with
            // lastSyncAt "10:30" give "2 synced device(s), last sync 10:30", and a null lastSyncAt
            // gives the count alone.
            Text(
                uiText("已同步设备 ${uiState.boundDeviceCount} 台", "${uiState.boundDeviceCount} synced device(s)") +
                    (uiState.lastSyncAt?.let { uiText("，上次同步 $it", ", last sync $it") } ?: ""),
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            CompactRow {
                CompactSecondaryButton(uiText("刷新设备信息", "Refresh device"), tokens, actions.onRefreshDeviceContext)
                CompactSecondaryButton(uiText("位置权限", "Location permission"), tokens, actions.onRequestLocationPermission)
            }
        }
        AccountCard(tokens) {
            Text(uiState.notificationStatus, color = tokens.text, style = MaterialTheme.typography.bodyMedium)
            CompactRow {
                CompactSecondaryButton(uiText("允许通知", "Allow notifications"), tokens, actions.onRequestNotificationPermission)
                CompactSecondaryButton(uiText("通知设置", "Notification settings"), tokens, actions.onOpenNotificationSettings)
            }
            // The warning and its settings button appear only while exactReminderReady is false,
            // and both vanish once the caller reports it true.
            if (!uiState.exactReminderReady) {
                Text(
                    uiText("未允许精确闹钟，提醒可能延迟。", "Exact alarms are not allowed; reminders may be late."),
                    color = tokens.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                CompactSecondaryButton(uiText("精确闹钟设置", "Exact alarm settings"), tokens, actions.onOpenExactReminderSettings)
            }
            Text(uiState.voiceStatus, color = tokens.muted, style = MaterialTheme.typography.bodySmall)
            // The test reminder comes from a separate parameter rather than from actions, so the
            // caller chooses what it posts.
            ActionButton(uiText("发送测试提醒", "Send test reminder"), highlighted = false, tokens = tokens, onClick = onPostTestReminder)
        }
    }
}
