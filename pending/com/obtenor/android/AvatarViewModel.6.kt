/*
 * Coordinates minor-protection mode, the privacy lock and the service address with the rest of
 * this view model's state. Turning protection on, from the system signal or a PIN, bumps the
 * generation counters, cancels every child coroutine of sendScope and viewModelScope, clears
 * pending UI state, and cancels the three unique sync works and all notifications. Leaving
 * protection reloads account-scoped data and restarts consented services. The privacy lock records
 * an elapsed-realtime pause time and locks on resume once the grace period has passed. Network
 * refreshes are gated on legal acceptance, lock state, guest mode and protection.
 */
package com.obtenor.android

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Incremented each time minor protection turns on.
     */
    private var accountDataGeneration = 0L
    private var companionNameGeneration = 0L
    /**
     * One-shot guard for the first block of startConsentedServices; reset to false when protection
     * turns on so that block runs again after protection ends.
     */
    private var consentedServicesStarted = false
    private var deferredLocationPermissionPrefix: String? = null
    private var deferredLocationPermissionText: String? = null
    /**
     * Elapsed-realtime milliseconds of the last foreground commerce refresh; 0 means none yet,
     * which forces a refresh on the first qualifying resume.
     */
    private var lastAvatarForegroundRefresh = 0L
    private val appContext: Context = application.applicationContext
    private val prefs = appContext.getSharedPreferences("avatar_mvp", Context.MODE_PRIVATE)
    private val minorProtectionStore = MinorProtectionStore(appContext)

    private val privacyLockStore = PrivacyLockStore(appContext)
    /**
     * -1 means no pause is recorded; set on pause only while the lock is enabled, and reset to -1
     * on every resume while enabled.
     */
    private var privacyLockPausedAtElapsedMs = -1L

    private val runtimeClient: RuntimeClient
    private val sendScope: CoroutineScope
    private val qrScanFlow: QrScanFlow
    /**
     * Incremented by protection, privacy lock and service-address changes.
     */
    private var protectionGeneration = 0L

    /**
     * Unknown records the state and returns before touching the store, so an undetermined signal
     * never toggles protection; Inactive and Unsupported both count as disabled.
     */
    internal fun applySystemMinorProtection(state: SystemMinorProtectionState) {
        setSystemMinorProtectionState(state)
        val systemEnabled = when (state) {
            SystemMinorProtectionState.Active -> true
            SystemMinorProtectionState.Inactive,
            SystemMinorProtectionState.Unsupported,
            -> false
            SystemMinorProtectionState.Unknown -> return
        }
        // Read before the store update so an on-to-off or off-to-on transition can be detected.
        val wasEnabled = isMinorProtectionActive()
        // If the store reports no change, nothing else happens.
        if (!minorProtectionStore.updateSystemEnabled(systemEnabled)) {
            return
        }
        minorProtectionEnabled = minorProtectionStore.enabled
        // On-to-off runs the same reload sequence as exitMinorProtection, inside a coroutine.
        if (wasEnabled && !minorProtectionEnabled) {
            viewModelScope.launch {
                setSelectedTab(AppTab.Account)
                resetAccountScopedUiState()
                normalizeStoredAccountIdentity()
                loadChatSessionsForCurrentOwner()
                startVerificationCountdownTicker()
                startConsentedServices()
            }
            return
        }
        // Only off-to-on reaches the teardown below: wasEnabled false and now true continues,
        // while true-to-true or false-to-false returns here.
        if (wasEnabled || !minorProtectionEnabled) return

        conversationInteractions.clear()
        memoryFactSharing.clear()
        protectionGeneration += 1
        accountDataGeneration += 1
        // cancelChildren stops running sends and loads but leaves both scopes usable for later
        // launches.
        sendScope.coroutineContext.cancelChildren()
        viewModelScope.coroutineContext.cancelChildren()
        consentedServicesStarted = false
        setPendingConfirmation(null)
        setPendingInput("")
        setRuntimeStatusText(null)
        setRuntimeStreamPreview(null)
        setSending(false)
        setConfirming(false)
        setWechatPayLaunchRequest(null)
        resetQrLoginUiState()
        setRequestedAccountSection(null)
        // Launched after the cancelChildren calls above, so this job is not itself cancelled.
        viewModelScope.launch(Dispatchers.IO) {
            runtimeClient.cancelInFlight()
        }
        WorkManager.getInstance(appContext).apply {
            cancelUniqueWork("avatar-reminder-background-sync")
            cancelUniqueWork("avatar-background-sync-opt-in")
            cancelUniqueWork("avatar-reminder-background-sync-now")
        }
        // runCatching keeps a notification failure from aborting the teardown.
        runCatching { NotificationManagerCompat.from(appContext).cancelAll() }
    }

    fun minorProtectionCooldownSeconds(): Long = minorProtectionStore.cooldownSeconds()

    /**
     * Returns error text on failure or null on success. NonCancellable lets the teardown finish
     * even though it cancels viewModelScope children, which may include the caller's own
     * coroutine.
     */
    suspend fun enableMinorProtection(pin: String, confirmation: String): String? =
        withContext(NonCancellable) {
            // Validation runs on the IO dispatcher; a non-null result is returned unchanged and no
            // state is touched.
            val failure = withContext(Dispatchers.IO) {
                enableMinorProtectionError(pin, confirmation)
            }
            if (failure != null) return@withContext failure
            minorProtectionEnabled = true
            conversationInteractions.clear()
            memoryFactSharing.clear()
            protectionGeneration += 1
            accountDataGeneration += 1
            sendScope.coroutineContext.cancelChildren()
            viewModelScope.coroutineContext.cancelChildren()
            consentedServicesStarted = false
            setPendingConfirmation(null)
            deferredLocationPermissionText = null
            deferredLocationPermissionPrefix = null
            setPendingInput("")
            setRuntimeStatusText(null)
            setRuntimeStreamPreview(null)
            setSending(false)
            setConfirming(false)
            setWechatPayLaunchRequest(null)
            resetQrLoginUiState()
            setRequestedAccountSection(null)
            setChatInputFocused(false)
            setChatStickerSheetOpen(false)
            setOpenRememberMessageId(null)
            WorkManager.getInstance(appContext).apply {
                cancelUniqueWork("avatar-reminder-background-sync")
                cancelUniqueWork("avatar-background-sync-opt-in")
                cancelUniqueWork("avatar-reminder-background-sync-now")
            }
            runCatching { NotificationManagerCompat.from(appContext).cancelAll() }
            // The follow-up runs only after the in-memory teardown has completed.
            withContext(Dispatchers.IO) { enableMinorProtectionFollowUp() }
            null
        }

    /**
     * Same return contract. On success it reloads in order: tab, account UI reset, identity
     * normalization, sessions, countdown ticker, then consented services, whose one-shot block
     * runs again because consentedServicesStarted was cleared.
     */
    suspend fun exitMinorProtection(pin: String): String? =
        withContext(NonCancellable) {
            val failure = withContext(Dispatchers.IO) { exitMinorProtectionError(pin) }
            if (failure != null) return@withContext failure
            minorProtectionEnabled = false
            setSelectedTab(AppTab.Account)
            resetAccountScopedUiState()
            normalizeStoredAccountIdentity()
            loadChatSessionsForCurrentOwner()
            startVerificationCountdownTicker()
            startConsentedServices()
            null
        }

    /**
     * No-op while the lock is disabled. Only sendScope children are cancelled here; viewModelScope
     * work and accountDataGeneration are left alone.
     */
    fun lockPrivacyNow() {
        if (!privacyLockStore.enabled) return
        resetQrLoginUiState()
        // Drop volatile interaction state before the lock screen takes over.
        conversationInteractions.clear()
        memoryFactSharing.clear()
        cancelAccountPreferenceWrites()
        cancelConversationNavigation()
        protectionGeneration += 1
        sendScope.coroutineContext.cancelChildren()
        setSending(false)
        setRuntimeStatusText(null)
        setRuntimeStreamPreview(null)
        privacyLocked = true
        // Cleared so the lock screen may try its automatic prompt again.
        privacyLockAutoPromptAttempted = false
    }

    fun onPrivacyLockAppPaused() {
        // The scanner pauses whether or not the lock is enabled.
        pauseQrScanner()
        if (!privacyLockStore.enabled) return
        privacyLockPausedAtElapsedMs = SystemClock.elapsedRealtime()
    }

    fun onPrivacyLockAppResumed() {
        if (privacyLockStore.enabled) {
            val pausedAt = privacyLockPausedAtElapsedMs
            privacyLockPausedAtElapsedMs = -1L
            // Example: grace 30 s, paused at 100000 ms, resumed at 131000 ms gives elapsed 31000 >
            // 30000, so it locks; exactly 30000 does not. With no recorded pause, elapsed is 0.
            val elapsed = if (pausedAt >= 0L) SystemClock.elapsedRealtime() - pausedAt else 0L
            val graceMs = privacyLockStore.graceSeconds * 1_000L
            if (pausedAt >= 0L && !privacyLocked && elapsed > graceMs) lockPrivacyNow()
        }
        // QR scanning resumes on every resume, locked or not.
        qrScanFlow.resume(qrScanOwner(), qrScanAllowed())
        publishQrScanState()
        val now = SystemClock.elapsedRealtime()
        // Throttled to one refresh per 60 s: last at 200000 and now 250000 gives 50000 < 60000, so
        // it is skipped.
        if (!privacyLocked &&
            !isGuestMode() &&
            !isMinorProtectionActive() &&
            legalRequiredAccepted &&
            (lastAvatarForegroundRefresh == 0L ||
                now - lastAvatarForegroundRefresh >= 60_000L)) {
            lastAvatarForegroundRefresh = now
            refreshAvatarCommerce()
        }
    }

    fun onPrivacyLockVerified() {
        privacyLocked = false
        privacyLockAutoPromptAttempted = false
        // canLoadSignedInAccountData blocks the signed-in refresh while privacyLocked is true, so
        // it runs here when namingPreferences is still null.
        if (namingPreferences == null) refreshSignedInAccountAfterEntry()
        refreshFirstMeeting()
        resumeConversationNavigation()
    }

    /**
     * The store decides; the mirrored value changes only when it accepts. Disabling also clears
     * any current lock.
     */
    fun trySetPrivacyLockEnabled(value: Boolean): Boolean {
        if (!privacyLockStore.setEnabled(value)) return false
        privacyLockEnabled = value
        if (!value) {
            privacyLocked = false
            privacyLockAutoPromptAttempted = false
        }
        return true
    }

    /**
     * The mirrored grace value changes only when the store accepts it.
     */
    fun trySetPrivacyLockGraceSeconds(value: Int): Boolean {
        if (!privacyLockStore.setGraceSeconds(value)) return false
        privacyLockGraceSeconds = value
        return true
    }

    override fun onCleared() {
        // sendScope belongs to this class and is cancelled outright here, unlike the
        // cancelChildren calls elsewhere.
        sendScope.cancel()
        runtimeClient.cancelInFlight()
        super.onCleared()
    }

    /**
     * The guarded block runs once per start cycle, but refreshSignedInAccountAfterEntry runs on
     * every call that passes the first check.
     */
    fun startConsentedServices() {
        if (isMinorProtectionActive() || !legalRequiredAccepted) return
        if (!consentedServicesStarted) {
            consentedServicesStarted = true
            // Warns when a non-guest account has no token and its session id differs from the
            // literal "android-mvp-session".
            if (accountMode != AccountMode.Guest &&
                accountAccessToken.isBlank() &&
                accountSessionId != "android-mvp-session"
            ) {
                setAccountSaveStatus(
                    uiText(
                        zh = "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u5bc6\u7801\u767b\u5f55\u3002",
                        en = "Your sign-in session is unavailable. Enter your password to sign in again.",
                    ),
                )
            }
            refreshNotificationPermissionStatus()
            refreshHealth()
            refreshAccessPolicy()
            checkAppUpdateIfDue()
        }
        refreshSignedInAccountAfterEntry()
    }

    /**
     * All five conditions must hold.
     */
    private fun canLoadSignedInAccountData(): Boolean =
        !isGuestMode() &&
            accountAccessToken.isNotBlank() &&
            legalRequiredAccepted &&
            !privacyLocked &&
            !isMinorProtectionActive()

    private fun refreshSignedInAccountAfterEntry() {
        if (!canLoadSignedInAccountData()) return
        syncAccountDataAfterStartup()
        refreshAccountSecurity()
        refreshAccountProfile()
        refreshProfileEntitlement()
    }

    private fun syncAccountDataAfterStartup() {
        // The refreshes are passed as the lambda to refreshNamingPreferences rather than called
        // directly, so that method decides when they run.
        refreshNamingPreferences {
            scheduleBackgroundSyncIfEnabled()
            loadChatSessionsForCurrentOwner()
            refreshCompanionState()
            refreshOverview()
            refreshEngagement()
            refreshAvatarCommerce()
        }
    }

    fun saveRuntimeUrl(value: String) {
        val nextUrl = value.trim().trimEnd('/')
        if (nextUrl.isBlank()) {
            setRuntimeSaveStatus(uiText("Service address cannot be empty.", "Service address cannot be empty."))
            return
        }
        if (!nextUrl.startsWith("https://", ignoreCase = true)) {
            setRuntimeSaveStatus(
                uiText(
                    zh = "正式版本只允许使用 HTTPS 服务地址。",
                    en = "Release builds require an HTTPS Service URL.",
                ),
            )
            return
        }

        resetQrLoginUiState()
        runtimeBaseUrl = nextUrl
        smsAuthCodeSentTo = null
        companionNameGeneration += 1
        bindAvatarCommerce()
        // Clear the previous endpoint's volatile interaction state before the
        // new endpoint receives any prompt.
        conversationInteractions.clear()
        memoryFactSharing.clear()
        protectionGeneration += 1
        sendScope.coroutineContext.cancelChildren()
        setSending(false)
        setRuntimeStatusText(null)
        setRuntimeStreamPreview(null)
        setRuntimeAccessPolicy(RuntimeAccessPolicy())
        // apply writes asynchronously; the in-memory runtimeBaseUrl is already updated.
        prefs.edit().putString("runtime_base_url", nextUrl).apply()
        setRuntimeSaveStatus(
            if (nextUrl.contains("127.0.0.1") || nextUrl.contains("localhost")) {
                uiText(
                    zh = "Saved, but a physical phone cannot reach Mac service through 127.0.0.1 or localhost.",
                    en = "Saved, but a physical phone cannot reach Mac service through 127.0.0.1 or localhost.",
                )
            } else {
                uiText(
                    zh = "Saved: $nextUrl. Checking connection.",
                    en = "Saved: $nextUrl. Checking connection.",
                )
            },
        )
        // These refreshes run against the newly saved runtimeBaseUrl.
        refreshHealth()
        refreshAccessPolicy()
        refreshCompanionState()
        refreshOverview()
    }

    fun selectTheme(theme: AppUiTheme) {
        setSelectedTheme(theme)
        // Theme choice is kept in device preferences.
        prefs.edit()
            .putString("ui_theme", theme.key)
            .putString("ui_theme_set", if (theme.isTech) "tech" else "legacy")
            .apply()
    }
}
