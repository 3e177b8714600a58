/*
 * Runs as a WorkManager coroutine job that pulls reminders, goals and proactive events from the
 * runtime for the signed-in account and turns them into local notifications. It ends with success
 * before any request when minor protection is on, consent is missing, or the stored account still
 * holds guest placeholders or has no token. A 401 resets the stored account to guest values and
 * cancels the opt-in sync work, while other errors ask WorkManager to retry a bounded number of
 * times.
 */
package com.obtenor.android

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

class ReminderBackgroundSyncWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        if (MinorProtectionStore.isEnabled(applicationContext)) return Result.success()
        val prefs = applicationContext.getSharedPreferences("avatar_code_android", Context.MODE_PRIVATE)
        // The default placeholder equals the guest value rejected below, so a missing key ends the
        // run early.
        val userId = prefs.getString("account_user_id", "android-mvp-user").orEmpty()
        if (!userHasBackgroundSyncConsent(prefs, userId)) return Result.success()
        val proactivePaused = prefs.getBoolean("proactive_paused_local", false)
        val sessionId = prefs.getString("account_session_id", "android-mvp-session").orEmpty()
        val authToken = AccountAccessTokenVault.read(applicationContext)
        val memoryScope = prefs.getString("account_memory_scope", "android-mvp-user").orEmpty()
        // Guest or incomplete accounts have nothing to sync.
        if (sessionId.isBlank() || userId.isBlank() || memoryScope.isBlank() || sessionId == "android-mvp-session" || userId == "android-mvp-user" || authToken.isBlank()) return Result.success()
        // Trailing slashes and spaces are dropped, so " base// " becomes "base", and a blank value
        // falls back to the default.
        val runtimeBaseUrl = prefs.getString("runtime_base_url", DEFAULT_RUNTIME_URL).orEmpty()
            .trim().trimEnd('/').ifBlank { DEFAULT_RUNTIME_URL }
        val identity = AccountIdentity(
            sessionId = sessionId,
            userId = userId,
            memoryScope = memoryScope,
            accessToken = authToken,
        )
        return try {
            // Requests proceed only while the worker runs and minor protection stays off.
            val client = RuntimeClient { !isStopped && !MinorProtectionStore.isEnabled(applicationContext) }
            val records = client.reminders(runtimeBaseUrl, identity)
            // The when takes the first matching branch, so a record that is due now is shown and
            // never also scheduled, and a record matching neither branch is skipped.
            records.forEach { record ->
                when {
                    isDueForLocalCatchUp(record) -> showReminderNotificationNow(applicationContext, record)
                    isLocallySchedulableReminder(record) -> scheduleReminderNotification(applicationContext, record)
                }
            }
            client.goals(runtimeBaseUrl, identity).forEach { goal ->
                scheduleGoalCheckinNotification(applicationContext, goal)
            }
            // The paused flag is read once before any request, so changing it during the run does
            // not affect this run.
            if (!proactivePaused) {
                client.proactiveEvents(runtimeBaseUrl, identity, surface = "android_background")
                    .filter { it.notificationAllowed }
                    .forEach { event -> showProactiveNotificationNow(applicationContext, event) }
            }
            Result.success()
        } catch (error: Throwable) {
            // Cancellation is rethrown so a stopped worker ends instead of being turned into a
            // retry or failure.
            if (error is CancellationException) throw error
            // If minor protection was switched on during the run, any error ends the work with
            // success rather than a retry.
            if (MinorProtectionStore.isEnabled(applicationContext)) return Result.success()
            if (error.isHttpUnauthorized()) {
                AccountAccessTokenVault.clear(applicationContext)
                // These are the same placeholders the guest check rejects, so later runs exit
                // before making any request.
                prefs.edit()
                    .putString("account_user_id", "android-mvp-user")
                    .putString("account_memory_scope", "android-mvp-user")
                    .putString("account_session_id", "android-mvp-session")
                    .putString("account_mode", AccountMode.Guest.key)
                    .apply()
                WorkManager.getInstance(applicationContext)
                    .cancelUniqueWork("avatar-background-sync-opt-in")
                Result.success()
            } else if (runAttemptCount < 3) {
                // runAttemptCount starts at 0, so runs 0, 1 and 2 retry and an error on the fourth
                // run is final.
                Result.retry()
            } else {
                Result.failure()
            }
        }
    }
}
