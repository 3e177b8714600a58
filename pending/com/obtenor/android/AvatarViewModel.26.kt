/*
 * Confirms the pending tool action with the shared runtime service and reports the result in the
 * chat. A confirmation starts only when minor protection is off, an action is pending and no
 * confirmation is already running. The confirming flag stays set until the coroutine ends. On
 * success the code posts an assistant message, updates local reminder notifications, clears the
 * pending action and refreshes the overview. A false reply or a thrown error only sets the chat
 * error and keeps the pending action.
 */
package com.obtenor.android

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// This file shows part 26 of 32 of the AvatarViewModel class. This part holds the
// logic that confirms the pending action and records its outcome in the chat.
// Members used here but declared elsewhere in the class:
//   fun getRuntimeBaseUrl(): String
//   fun setChatError(s: String?)
//   fun getPendingConfirmation(): PendingConfirmation?
//   fun setPendingConfirmation(confirmation: PendingConfirmation?)
//   fun isConfirming(): Boolean
//   fun setConfirming(z: Boolean)
//   fun getReminders(): List<ReminderItem>
//   private fun markGoalTabActivityFromTool(toolName: String)
//   fun isMinorProtectionActive(): Boolean
//   fun currentAccount(): AccountIdentity
//   fun appendChatMessage(role: String, text: String, extra: String? = null)
//   fun refreshOverview()
//   private suspend fun waitForConfirmedReminderAndSchedule(recordId: String): Boolean
class AvatarViewModel(
    application: Application,
) : AndroidViewModel(application) {
    /**
     * Sends the confirmation request with the base URL, account and pending action.
     */
    private val runtimeClient: RuntimeClient
    /**
     * Context needed to cancel a delivered reminder notification.
     */
    private val appContext: Context

    fun confirmPendingAction() {
        if (isMinorProtectionActive()) return
        val pending = getPendingConfirmation() ?: return
        if (isConfirming()) return
        // Capture the local reminder (if any) that a successful,
        // server-confirmed update will target, so its already-delivered
        // notification can be dismissed after confirmation, never before.
        val cancelTarget = if (pending.toolName == "reminder_update")
            // Null when no local reminder has the pending record id, and then no notification is
            // cancelled.
            getReminders().firstOrNull { it.id == pending.recordId } else null
        // Set before launching so a second tap returns at the isConfirming guard.
        setConfirming(true)
        // Clears any earlier error so only this attempt's outcome is shown.
        setChatError(null)
        viewModelScope.launch {
            runCatching {
                runtimeClient.confirm(getRuntimeBaseUrl(), currentAccount(), pending)
            }.onSuccess { confirmed ->
                if (!confirmed) {
                    // The pending action is not cleared here, so the user can try again.
                    setChatError(
                        uiText(
                            "Service did not confirm this action.",
                            "Service did not confirm this action.",
                        ),
                    )
                } else {
                    appendChatMessage(
                        "assistant",
                        uiText(
                            "Confirmed. I saved this action to the shared service.",
                            "Confirmed. I saved this action to the shared service.",
                        ),
                    )
                    // Dismiss the local delivered instance only now that
                    // the shared service has confirmed the update.
                    if (pending.toolName == "reminder_update" && cancelTarget != null) {
                        cancelReminderNotification(appContext, cancelTarget)
                    }
                    // Reminder creates and updates wait for the confirmed
                    // reminder record and schedule its local alarm.
                    if (pending.toolName == "reminder" || pending.toolName == "reminder_update") {
                        waitForConfirmedReminderAndSchedule(pending.recordId)
                    }
                    // Runs after the reminder scheduling call returns.
                    markGoalTabActivityFromTool(pending.toolName)
                    // Cleared only on a confirmed reply.
                    setPendingConfirmation(null)
                    refreshOverview()
                }
            }.onFailure { error ->
                setChatError(
                    error.message ?: uiText("Confirmation failed.", "Confirmation failed."),
                )
            }
            // Runs after either branch of the result, so the flag resets after a false reply and
            // after a failure.
            setConfirming(false)
        }
    }
}
