/*
 * Registers reminder notifications, carries a message that needs location across the permission
 * dialog, sets notification and voice status text, and switches proactive pause and background
 * sync. For a confirmed reminder, the code polls the runtime service for reminders and schedules
 * the matching reminder, or the next one due, as a local notification. A message that needs
 * location is held in two fields, and the UI is signalled by raising a nonce. The permission
 * result then either sends that message or shows an error. Writes tied to an account run in
 * viewModelScope and apply their result only while the request owner is unchanged.
 */
package com.obtenor.android

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// This file shows part 28 of 32 of the AvatarViewModel class. It covers the reminder
// confirmation wait and scheduling, location permission handling, notification and
// voice permission status, reminder verification, and the proactive and background
// sync toggles. Members declared in other parts and used here:
//   val privacyLocked: Boolean
//   val runtimeBaseUrl: String
//   val accountAccessToken: String
//   val accountUserId: String
//   val legalRequiredAccepted: Boolean
//   var accountSaveStatus: String
//   var deviceContext: DeviceContext
//   var chatError: String?
//   var locationPermissionRequestNonce: Int
//   var voiceStatus: String
//   var notificationStatus: String
//   var reminderPermissionReady: Boolean
//   var exactReminderReady: Boolean
//   var reminderVerification: ReminderNotificationVerification
//   var proactivePausedLocal: Boolean
//   var backgroundSyncEnabled: Boolean
//   var isSavingProactivePreferences: Boolean
//   var savingRelationshipMemorySettings: Boolean
//   var refreshingOverview: Boolean
//   var reminders: List<ReminderItem>
//   val hiddenReminderKeys: Set<String>
//   val isGuestMode: Boolean
//   fun isMinorProtectionActive(): Boolean
//   fun currentAccount(): AccountIdentity
//   fun sendRuntimeMessage(text, prefix, ...) with a defaulted third Boolean parameter
//   fun memoryReviewRequestOwner(): MemoryReviewRequestOwner
//   fun readDeviceContext(location: CoarseLocation? = null): DeviceContext
//   fun saveProactivePreferences(...)
//   private fun requestFreshCoarseLocation()
private const val PREFS_NAME = "avatar_code_android"
/**
 * Key for the proactive pause flag that guest mode stores on the device.
 */
private const val PREF_PROACTIVE_PAUSED = "proactive_paused_local"
/**
 * String set of the user ids that turned on background sync, so each account on the device keeps
 * its own choice.
 */
private const val PREF_BACKGROUND_SYNC_USERS = "background_sync_enabled_users"

class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = application.applicationContext
    private val prefs: SharedPreferences
    private val runtimeClient: RuntimeClient

    /**
     * Raised when a proactive write starts.
     */
    private var overviewRefreshVersion = 0L

    /**
     * Message and prefix held while the location permission dialog is open. Both are null when
     * nothing is waiting.
     */
    private var deferredLocationPermissionText: String? = null
    private var deferredLocationPermissionPrefix: String? = null

    // Newest in-flight write for each preference group.
    private var proactivePreferenceWriteJob: Job? = null
    private var relationshipPreferenceWriteJob: Job? = null

    /**
     * Returns true as soon as one poll yields a reminder that schedules. With six attempts and 650
     * ms between them, and no pause after the last, it gives up after about 3.25 s plus request
     * time. A failed request counts as a miss and is retried.
     */
    private suspend fun waitForConfirmedReminderAndSchedule(recordId: String): Boolean {
        val context = appContext
        // Checked before any network call, so nothing is polled when notifications cannot be
        // shown.
        if (!canPostNotifications(context)) {
            notificationStatus = uiText(
                "System notifications are off, so reminder banners will not appear. Open notification banner settings.",
                "System notifications are off, so reminder banners will not appear. Open notification banner settings.",
            )
            return false
        }
        val activeIdentity = currentAccount()
        repeat(6) { attempt ->
            runCatching { runtimeClient.reminders(runtimeBaseUrl, activeIdentity) }.onSuccess { latest ->
                val visible = latest.filterNot { hiddenReminderKeys.contains(it.localKey()) }
                reminders = visible
                // The exact record id wins. Otherwise the earliest locally schedulable reminder
                // due in the future is used, so reminders due in 10 and 40 minutes pick the
                // 10-minute one. Items whose dueAt does not parse are already filtered out, so
                // Instant.MAX only satisfies the comparator.
                val target = visible.firstOrNull { it.id == recordId }
                    ?: visible
                        .filter { it.isLocallySchedulableReminder() }
                        .filter { parseRuntimeInstant(it.dueAt)?.isAfter(Instant.now()) == true }
                        .minByOrNull { parseRuntimeInstant(it.dueAt) ?: Instant.MAX }
                if (target != null && scheduleReminderNotification(appContext, target)) {
                    reminderVerification = readReminderNotificationVerification(appContext)
                    notificationStatus =
                        uiText("本地提醒已注册：${target.title} - ${formatRuntimeTime(target.dueAt)}", "Local reminder scheduled: ${target.title} - ${formatRuntimeTime(target.dueAt)}")
                    return true
                }
            }
            if (attempt < 5) delay(650L)
        }
        notificationStatus = uiText("提醒已保存到云端服务，但本地通知尚未注册。请稍等片刻，或点按同步重试。", "Reminder saved to the service, but local notification was not registered yet. Keep the app open briefly or tap Sync to retry.")
        return false
    }

    /**
     * Reads the context without a location first, then optionally asks for a fresh coarse fix.
     */
    fun refreshDeviceContext(requestFreshLocation: Boolean = true) {
        deviceContext = readDeviceContext()
        if (requestFreshLocation) requestFreshCoarseLocation()
    }

    /**
     * Stores the trimmed message for replay after the permission dialog. A second call before the
     * result overwrites the first.
     */
    fun requestLocationPermissionForMessage(
        text: String,
        prefix: String? = null,
    ) {
        deferredLocationPermissionText = text.trim()
        deferredLocationPermissionPrefix = prefix
        chatError = null
        if (prefix == uiText("语音", "Voice")) {
            voiceStatus = uiText("Weather or local queries need location permission. After authorization, I will keep sending.", "Weather or local queries need location permission. After authorization, I will keep sending.")
        }
        // The changed counter tells the UI to show the permission request. It increments even when
        // the same text is requested again.
        locationPermissionRequestNonce += 1
    }

    fun onLocationPermissionResult(granted: Boolean) {
        // Location is re-requested only when permission was granted.
        refreshDeviceContext(requestFreshLocation = granted)
        val deferredText = deferredLocationPermissionText
        val deferredPrefix = deferredLocationPermissionPrefix
        // Cleared before sending, so a repeated result callback cannot send the same message
        // twice.
        deferredLocationPermissionText = null
        deferredLocationPermissionPrefix = null
        // If permission is granted but the held text is blank or missing, nothing more happens.
        if (granted && !deferredText.isNullOrBlank()) {
            sendRuntimeMessage(deferredText, deferredPrefix)
        } else if (!granted) {
            val message = uiText("Weather or local queries need location permission. You can also type a city, such as \"weather in Shanghai tomorrow\".", "Weather or local queries need location permission. You can also type a city, such as \"weather in Shanghai tomorrow\".")
            // Requests that came from voice report on the voice status line. All others go to
            // chatError.
            if (deferredPrefix == uiText("语音", "Voice")) {
                voiceStatus = message
            } else {
                chatError = message
            }
        }
    }

    fun refreshNotificationPermissionStatus() {
        // Both flags are read fresh on every call, so the status follows changes made in system
        // settings.
        reminderPermissionReady = canPostNotifications(appContext)
        exactReminderReady = canScheduleExactReminder(appContext)
        notificationStatus = if (canPostNotifications(appContext)) {
            if (exactReminderReady) {
                uiText("Notifications are available. Confirmed reminders will register local notifications.", "Notifications are available. Confirmed reminders will register local notifications.")
            } else {
                uiText("Notifications are available, but exact alarms are not allowed yet. Delivery may be delayed by the system.", "Notifications are available, but exact alarms are not allowed yet. Delivery may be delayed by the system.")
            }
        } else {
            uiText("System notifications are off, so reminder banners will not appear. Open notification banner settings.", "System notifications are off, so reminder banners will not appear. Open notification banner settings.")
        }
    }

    fun refreshVoicePermissionStatus() {
        // Rewrites voiceStatus only when the microphone is allowed and the current status mentions
        // a microphone or speech prompt. Unrelated status text is kept.
        if (hasRecordAudioPermission(appContext) &&
            (voiceStatus.contains("Microphone", ignoreCase = true) ||
                voiceStatus.contains("Microphone", ignoreCase = true) ||
                voiceStatus.contains("speech", ignoreCase = true) ||
                voiceStatus.contains("Microphone") ||
                voiceStatus.contains("microphone"))) {
            voiceStatus = uiText("Microphone permission is enabled. Tap the mic again to start voice input.", "Microphone permission is enabled. Tap the mic again to start voice input.")
        }
    }

    fun refreshReminderVerification() {
        reminderVerification = readReminderNotificationVerification(appContext)
    }

    /**
     * Stores the user's answer about whether the banner appeared, then rereads the verification so
     * the UI shows it.
     */
    fun markReminderHeadsUp(seen: Boolean) {
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(
                "reminder_verify_heads_up",
                if (seen) uiText("已弹出顶部横幅", "Banner appeared") else uiText("仅通知列表可见", "Notification list only"),
            )
            .apply()
        reminderVerification = readReminderNotificationVerification(appContext)
    }

    /**
     * Resets both saving flags directly instead of relying on the cancelled coroutines, so the
     * toggles can be used again at once.
     */
    private fun cancelAccountPreferenceWrites() {
        proactivePreferenceWriteJob?.cancel()
        relationshipPreferenceWriteJob?.cancel()
        proactivePreferenceWriteJob = null
        relationshipPreferenceWriteJob = null
        isSavingProactivePreferences = false
        savingRelationshipMemorySettings = false
    }

    fun toggleProactivePaused() {
        // A save in progress blocks the toggle, so this method starts at most one proactive write
        // at a time.
        if (privacyLocked || isMinorProtectionActive() || !legalRequiredAccepted || isSavingProactivePreferences) return
        val target = !proactivePausedLocal
        // Guest mode is local only: the flag flips at once and is saved under
        // PREF_PROACTIVE_PAUSED.
        if (isGuestMode) {
            proactivePausedLocal = target
            prefs.edit().putBoolean(PREF_PROACTIVE_PAUSED, target).apply()
            return
        }
        isSavingProactivePreferences = true
        overviewRefreshVersion += 1L
        refreshingOverview = false
        // Identity, owner and URL are captured here, so the request targets the account that was
        // active at tap time.
        val identity = currentAccount()
        val owner = memoryReviewRequestOwner()
        val baseUrl = runtimeBaseUrl
        proactivePreferenceWriteJob = viewModelScope.launch {
            runCatching {
                runtimeClient.setProactivePaused(baseUrl, identity, target)
            }.onSuccess {
                // The local flag changes only after the service accepts the write and only if the
                // owner is unchanged. On failure the previous value stays.
                if (memoryReviewRequestOwner() == owner) proactivePausedLocal = target
            }
            // Runs after success or failure. A request from an earlier owner leaves the current
            // owner's saving flag alone.
            if (memoryReviewRequestOwner() == owner) isSavingProactivePreferences = false
        }
    }

    fun toggleBackgroundSync() {
        if (isMinorProtectionActive()) return
        // A missing token is handled the same way as guest mode.
        if (isGuestMode || accountAccessToken.isBlank()) {
            accountSaveStatus = uiText("登录后才能开启后台自动同步。", "Sign in before enabling background sync.")
            return
        }
        // Flipped in memory first. The per-user set and the work scheduling then follow the new
        // value.
        backgroundSyncEnabled = !backgroundSyncEnabled
        // Copied into a new mutable set because the set that getStringSet returns must not be
        // modified. For example, {u1} becomes {u1, u2} when u2 turns sync on, and turning it off
        // for u1 leaves {u2}.
        val enabledUsers = prefs.getStringSet(PREF_BACKGROUND_SYNC_USERS, emptySet()).orEmpty().toMutableSet()
        if (backgroundSyncEnabled) enabledUsers += accountUserId else enabledUsers -= accountUserId
        prefs.edit().putStringSet(PREF_BACKGROUND_SYNC_USERS, enabledUsers).apply()
        if (backgroundSyncEnabled) {
            // Turning sync on also requests a reminder sync right away, in addition to the opt-in
            // work.
            scheduleOptInBackgroundSync(appContext)
            requestReminderBackgroundSync(appContext)
            accountSaveStatus = uiText("后台自动同步已开启，将大约每 6 小时检查一次。", "Background sync is on and checks about every 6 hours.")
        } else {
            // Turning sync off cancels work under both unique names that the code uses.
            WorkManager.getInstance(appContext).cancelUniqueWork("avatar-background-sync-opt-in")
            WorkManager.getInstance(appContext).cancelUniqueWork("avatar-reminder-background-sync-now")
            accountSaveStatus = uiText("后台自动同步已关闭。仍可手动刷新。", "Background sync is off. Manual sync remains available.")
        }
    }

    fun scheduleBackgroundSyncIfEnabled() {
        if (isMinorProtectionActive()) return
        // Uses the same conditions as toggleBackgroundSync, but calls only
        // scheduleOptInBackgroundSync, without requestReminderBackgroundSync.
        if (backgroundSyncEnabled && !isGuestMode && accountAccessToken.isNotBlank()) {
            scheduleOptInBackgroundSync(appContext)
        }
    }

}
