/*
 * Renders the pending confirmation card and wires its buttons to the model. Confirming a reminder
 * on Android 13 or later without notification permission launches the permission request instead,
 * first setting the shared confirmAfterNotificationPermission flag to true; otherwise the model
 * confirms at once. Requesting notifications alone sets that flag to false, and below Android 13
 * it opens the reminder notification settings instead.
 */
package com.obtenor.android

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ChatPendingConfirmationItem(
    private val pending: PendingConfirmation,
    private val model: AvatarViewModel,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val context: Context,
    private val tokens: AppThemeTokens,
    private val confirmAfterNotificationPermission: MutableState<Boolean>
) {

    @Composable
    fun invoke(item: LazyItemScope) {
        ConfirmationCard(
            pending = pending,
            busy = model.isConfirming,
            onConfirm = remember(
                pending,
                model,
                notificationPermissionLauncher
            ) {
                {
                    // Only the tool name reminder triggers the permission check; any other tool
                    // confirms at once.
                    val isReminderPending = pending.toolName == "reminder"
                    // On Android 13+ a reminder needs the notification permission before it is confirmed
                    val shouldPromptForNotifications =
                        isReminderPending && !model.reminderPermissionReady && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    if (shouldPromptForNotifications) {
                        // Clears any earlier chat error before the system permission dialog opens.
                        model.chatError = null
                        // Set before launching, so the flag is already true whenever the
                        // permission result comes back.
                        confirmAfterNotificationPermission.value = true
                        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // Example: a reminder with permission already granted, or any request on
                        // Android 12, goes straight here.
                        model.confirmPendingAction()
                    }
                }
            },
            onCancel = remember(model) { { model.pendingConfirmation = null } },
            onRequestNotifications = remember(notificationPermissionLauncher, context) {
                {
                    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older
                    // versions fall back to the settings screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Unlike onConfirm, this path sets the flag to false, so the launch asks
                        // for the permission only.
                        confirmAfterNotificationPermission.value = false
                        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        openReminderNotificationSettings(context)
                    }
                }
            },
            onOpenNotificationSettings = remember(context) {
                { openReminderNotificationSettings(context) }
            },
            onOpenExactAlarmSettings = remember(context) {
                { openExactReminderSettings(context) }
            },
            reminderNotificationPermissionReady = model.reminderPermissionReady,
            reminderExactAlarmReady = model.exactReminderReady,
            tokens = tokens
        )
    }
}
