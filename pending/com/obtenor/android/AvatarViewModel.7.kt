/*
 * Holds the app-wide UI state for language, legal consent, guest limits, QR login readiness, the
 * chat welcome and first-meeting naming, and saves most of it to SharedPreferences. Each public
 * action first checks gates such as guest mode, privacy lock, minor protection and required
 * consent, then changes state, writes prefs or switches the selected tab. Network work runs in
 * viewModelScope using a token, base URL, identity and generation counter copied before launch, so
 * a reply that arrives after the account has changed can be told apart. prefs and the lateinit
 * collaborators must be assigned before any method here runs.
 */
package com.obtenor.android

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var prefs: SharedPreferences
    /**
     * Generation counters are read at launch time and passed to the loaders together with the
     * identity and base URL captured then.
     */
    private var accountDataGeneration: Long = 0L
    private var companionNameGeneration: Long = 0L
    /**
     * Incremented on every QR state reset.
     */
    private var qrAuthEpoch: Long = 0L
    private lateinit var firstMeetingState: FirstMeetingState
    private lateinit var chatWelcomeState: ChatWelcomeState
    private lateinit var chatSessions: SnapshotStateList<ChatSession>
    private lateinit var messages: SnapshotStateList<ChatMessage>
    private lateinit var runtimeClient: RuntimeClient

    fun selectUiLanguage(language: String?) {
        // A null result means no override, so the key is removed rather than stored, and a later
        // read finds it absent.
        val normalized = normalizedUiLanguage(language)
        selectedUiLanguage = normalized
        applyUiLanguageOverride(normalized)
        // Re-localizes the memory source label so a built-in name follows the newly chosen
        // language.
        memorySourceName = localizedBuiltInMemorySource(memorySourceName)
        prefs.edit().apply {
            if (normalized == null) remove("ui_language") else putString("ui_language", normalized)
        }.apply()
        accountSaveStatus = uiText("显示语言已更新。", "Display language updated.")
    }

    internal fun guestState(): GuestState = GuestState(
        guestId,
        guestRemainingReplies,
        guestDisplayName?.takeIf { it.isNotBlank() },
        guestDisplayNameLocked,
    )

    fun isGuestMode(): Boolean = accountMode == AccountMode.Guest

    fun acceptLegal(requiredAccepted: Boolean, improvementAccepted: Boolean) {
        // Returns early when required consent is unchecked or a submission is already running, so
        // a double tap never sends two requests.
        if (!requiredAccepted || isSubmittingLegalConsent) return
        legalConsentError = null
        // Guests and users without a token have no server record, so consent is applied locally at
        // once.
        if (isGuestMode() || accountAccessToken.isBlank()) {
            applyLegalConsent(improvementAccepted)
            return
        }
        // The token and ids are copied before the launch, so the request carries the identity from
        // the moment of the tap. The token is compared again after the await.
        val requestToken = accountAccessToken
        val consentUserId = accountUserId; val consentScope = accountMemoryScope
        isSubmittingLegalConsent = true
        viewModelScope.launch {
            try {
                val recorded = runtimeClient.recordTermsConsent(
                    runtimeBaseUrl, consentUserId, consentScope,
                    requestToken, true,
                    "2026-10-01",
                    "privacy-2026-10-26", "android",
                )
                // Ignore the result if the signed-in account changed while the request ran.
                if (requestToken != accountAccessToken) return@launch
                // A false result keeps the local consent flags unset and shows the version error
                // instead.
                if (recorded) applyLegalConsent(improvementAccepted)
                else legalConsentError = uiText(
                    "当前协议版本无法确认，请检查 App 更新后重试。",
                    "Couldn't confirm this policy version. Check for an app update and try again.",
                )
            } catch (error: Exception) {
                // Cancellation is rethrown so it propagates normally instead of showing a network
                // error.
                if (error is CancellationException) throw error
                // Required consent is only stored locally once the server has recorded it.
                if (requestToken == accountAccessToken) {
                    // The error appears only if the same account is still signed in.
                    legalConsentError = uiText(
                        "未能记录同意，请检查网络后重试。",
                        "Couldn't record consent. Check your connection and try again.",
                    )
                }
            } finally { isSubmittingLegalConsent = false }
        }
    }

    /**
     * Sets the in-memory flags and writes the matching prefs in one edit, including clearing the
     * pending policy-update flag and storing the policy version. Services start only after this,
     * and guests are moved to the chat tab.
     */
    private fun applyLegalConsent(improvementAccepted: Boolean) {
        legalRequiredAccepted = true
        legalImprovementAccepted = improvementAccepted
        legalPolicyUpdatePending = false
        prefs.edit().putBoolean("legal_required_accepted", true)
            .putBoolean("legal_improvement_accepted", improvementAccepted)
            .remove("legal_policy_update_pending")
            .putString("legal_policy_version", "2026-10-26-store-v2")
            .apply()
        startConsentedServices()
        if (accountMode == AccountMode.Guest) selectedTab = AppTab.chat
    }

    /**
     * Saves the dismissal under auth_entry_dismissed, not only in memory.
     */
    fun dismissStandaloneAuthEntry() {
        showStandaloneAuthEntry = false; prefs.edit().putBoolean("auth_entry_dismissed", true).apply()
    }

    /**
     * Does nothing while minor protection is active. Otherwise it closes the standalone entry and
     * opens the account tab with the login section requested.
     */
    fun openStandaloneLogin() {
        if (isMinorProtectionActive) return
        showStandaloneAuthEntry = false
        requestedAccountSection = AccountSection.AccountLogin
        selectedTab = AppTab.account
    }

    /**
     * Same routing as openStandaloneLogin, but it requests the registration section.
     */
    fun openStandaloneRegistration() {
        if (isMinorProtectionActive) return
        showStandaloneAuthEntry = false
        requestedAccountSection = AccountSection.RegisterAccount
        selectedTab = AppTab.account
    }

    fun showDeveloperTools(): Boolean = accountMode == AccountMode.Admin

    /**
     * Fills in a missing memory scope from the user id for non-guest accounts. It applies only
     * when the user id is real and the scope is blank or equal to the reserved id string. Example:
     * userId " u42 " and scope "" give a stored scope of "u42".
     */
    private fun normalizeStoredAccountIdentity() {
        if (accountMode == AccountMode.Guest) return
        val userId = accountUserId.trim()
        if (userId.isBlank() || userId == "android-mvp-user") return
        val memoryScope = accountMemoryScope.trim()
        if (memoryScope.isBlank() || memoryScope == "android-mvp-user") {
            accountMemoryScope = userId
            prefs.edit().putString("account_memory_scope", userId).apply()
        }
    }

    /**
     * Checks run in order and return the first failure: lock, minor protection, consent or token;
     * then guest mode; then user id, memory scope and session id. Each of the last three must be
     * non-blank and differ from its reserved string. Normalizing first lets a blank scope be
     * filled from the user id before the scope is checked.
     */
    fun qrLoginAccountReadiness(): AccountReadiness {
        if (privacyLocked || isMinorProtectionActive || !legalRequiredAccepted || accountAccessToken.isBlank()) {
            return AccountReadiness(false, uiText("请先解锁并登录账号后再扫码。", "Unlock and sign in before scanning."))
        }
        if (isGuestMode()) return AccountReadiness(
            false,
            uiText(
                "Guest mode cannot approve Web QR login. Create an account or sign in first.",
                "Guest mode cannot approve Web QR login. Create an account or sign in first.",
            ),
        )
        normalizeStoredAccountIdentity()
        val identity = currentAccount()
        if (identity.userId.isBlank() || identity.userId == "android-mvp-user") {
            return AccountReadiness(
                false,
                uiText(
                    "Set and save User ID before approving Web QR login.",
                    "Set and save User ID before approving Web QR login.",
                ),
            )
        }
        if (identity.memoryScope.isBlank() || identity.memoryScope == "android-mvp-user") {
            return AccountReadiness(
                false,
                uiText(
                    "Set and save Memory scope before approving Web QR login.",
                    "Set and save Memory scope before approving Web QR login.",
                ),
            )
        }
        if (identity.sessionId.isBlank() || identity.sessionId == "android-mvp-session") {
            return AccountReadiness(
                false,
                uiText(
                    "Enter and save the account password / Session ID before approving Web QR login.",
                    "Enter and save the account password / Session ID before approving Web QR login.",
                ),
            )
        }
        return AccountReadiness(true)
    }

    private fun guestQuotaEmptyMessage(): String {
        return uiText(
            "Guest free replies are used up. Create an account or sign in from Me to continue.",
            "Guest free replies are used up. Create an account or sign in from Me to continue.",
        )
    }

    /**
     * Non-guests pass unless minor protection is active. Guests always get false, an error message
     * and a switch to the account tab.
     */
    private fun ensureGuestCanSend(): Boolean {
        if (isMinorProtectionActive) return false
        if (!isGuestMode()) return true
        chatError = uiText(
            "应用市场版本需要先完成手机号验证，才能使用 AI 对话。",
            "Verify your mobile number before using AI chat in the store release.",
        )
        selectedTab = AppTab.account
        return false
    }

    /**
     * target picks the status field that shows the message, and any unknown value falls back to
     * chatError. Signed-out and guest users are always sent to the account hub.
     */
    private fun ensureGenerationAllowed(target: String = "chat"): Boolean {
        if (isMinorProtectionActive) return false
        if (isGuestMode() || accountAccessToken.isBlank()) {
            val message = uiText("请先登录，并完成手机号验证后再使用 AI 生成服务。", "Sign in and complete mobile verification before using AI generation services.")
            chatError = message; accountSecurityMessage = message; requestedAccountSection = AccountSection.AccountHub; selectedTab = AppTab.account
            return false
        }
        if (!runtimeAccessPolicy.phoneVerificationRequiredForGeneration) return true
        val status = accountSecurityStatus
        // Comparing with true treats a null status (not yet loaded) as not allowed.
        if (status?.aiGenerationAllowed == true) return true
        val message = uiText("完成手机号验证后可使用 AI 生成服务。", "Complete mobile verification to use AI generation services.")
        when (target) {
            "memory" -> memoryImportStatus = message
            "goal" -> overviewError = message
            "interest" -> interestCardsStatus = message
            else -> chatError = message
        }
        accountSecurityMessage = message; requestedAccountSection = AccountSection.AccountHub; selectedTab = AppTab.account
        // Requests a fresh security status, so a later attempt can pass once verification is done.
        refreshAccountSecurity()
        return false
    }

    private fun decrementGuestReplyQuota() {
        // Does nothing for signed-in users or when no replies remain. coerceAtLeast keeps the
        // stored count from going below zero.
        if (!isGuestMode() || guestRemainingReplies <= 0) return
        guestRemainingReplies = (guestRemainingReplies - 1).coerceAtLeast(0)
        prefs.edit().putInt("guest_remaining_replies", guestRemainingReplies).apply()
    }

    /**
     * A guest name can be set only once. The name and its lock flag are written in the same edit.
     */
    fun saveGuestDisplayName(value: String) {
        val clean = value.trim()
        if (!isGuestMode()) {
            accountSaveStatus = uiText("Registered accounts can edit display name later in profile.", "Registered accounts can edit display name later in profile.")
            return
        }
        if (guestDisplayNameLocked) {
            accountSaveStatus = uiText("Guest display name is already set. Register to edit profile later.", "Guest display name is already set. Register to edit profile later.")
            return
        }
        if (clean.isBlank()) {
            accountSaveStatus = uiText("Display name cannot be empty.", "Display name cannot be empty.")
            return
        }
        guestDisplayName = clean
        guestDisplayNameLocked = true
        prefs.edit().putString("guest_display_name", clean).putBoolean("guest_display_name_locked", true).apply()
        accountSaveStatus = uiText("Guest display name saved. This does not enter long-term memory.", "Guest display name saved. This does not enter long-term memory.")
    }

    private fun resetQrLoginUiState() {
        // The epoch changes before the payload is cancelled, so work started under the old epoch
        // carries a value that no longer matches.
        qrAuthEpoch += 1
        cancelQrLoginPayload()
        qrLoginPayload = null
        qrLoginError = null
        qrLoginStatus = uiText(
            "Scan the Web QR code with the signed-in Android app, then approve binding.",
            "Scan the Web QR code with the signed-in Android app, then approve binding.",
        )
    }

    fun saveCompanionDisplayName(value: String) {
        if (isGuestMode()) {
            // For guests the name is only kept in memory. It is trimmed, a blank value becomes the
            // localized default, and it is cut to 24 characters. Signed-in users go through
            // saveNamingPreference.
            companionDisplayName = value.trim().ifBlank { uiText("小伴", "Banivia") }.take(24)
            return
        }
        saveNamingPreference(false, value)
    }

    /**
     * The key depends on avatarOwnerKey, so each base URL and user id pair keeps its own saved
     * companion name.
     */
    private fun companionNamePreferenceKey(): String = "companion_display_name.${avatarOwnerKey(runtimeBaseUrl, accountUserId)}"

    private fun readFirstMeetingCompleted(): Boolean =
        firstMeetingState.completed(runtimeBaseUrl, accountUserId)

    fun firstMeetingUserName(): String =
        firstMeetingState.userName(runtimeBaseUrl, accountUserId)

    fun refreshChatWelcome() {
        if (isGuestMode() || privacyLocked || isMinorProtectionActive || !legalRequiredAccepted) {
            chatWelcomeVisible = false
            return
        }
        // Takes the larger of two turn counts: user messages in the open chat, and saved sessions
        // for this owner with each messageCount halved using integer division. Example: sessions
        // of 7 and 4 messages give 3 + 2 = 5. With 2 local user messages, 5 is passed to enter.
        val localUserTurns = messages.count { it.role == "user" }
        val historicalUserTurns = chatSessions
            .filter { it.ownerKey == chatOwnerKey() }
            .sumOf { it.messageCount / 2 }
        val establishedClientTurns = maxOf(localUserTurns, historicalUserTurns)
        chatWelcomeVisible = chatWelcomeState.enter(runtimeBaseUrl, accountUserId, establishedClientTurns)
    }

    fun dismissChatWelcome() {
        // Records the dismissal in chatWelcomeState for this base URL and user, then hides the
        // welcome.
        chatWelcomeState.dismiss(runtimeBaseUrl, accountUserId)
        chatWelcomeVisible = false
    }

    fun reopenFirstMeeting() {
        if (isGuestMode() || privacyLocked || isMinorProtectionActive || !legalRequiredAccepted) return
        // Restarts onboarding at step 1 under the same gates that refreshFirstMeeting uses.
        namingOnboardingStep = 1
        namingOnboardingVisible = true
    }

    fun refreshFirstMeeting() {
        if (isGuestMode() || privacyLocked || isMinorProtectionActive || !legalRequiredAccepted) return
        refreshAvatarCommerce()
        // Uses companionNameGeneration, not accountDataGeneration, together with the identity and
        // base URL copied before launch.
        val identity = currentAccount(); val baseUrl = runtimeBaseUrl; val generation = companionNameGeneration
        viewModelScope.launch { loadFirstMeeting(generation, baseUrl, identity) }
    }

    private fun applyNamingPreferences(value: NamingPreferences) {
        namingPreferences = value
        // A blank companion name falls back to the localized default, and the result is saved
        // under the per-owner key.
        companionDisplayName = value.companionName.ifBlank { uiText("小伴", "Banivia") }
        prefs.edit().putString(companionNamePreferenceKey(), companionDisplayName).apply()
        namingOnboardingStep = value.step
        // The starter guide appears only when naming is completed or skipped and the user has not
        // hidden it for this user id.
        showChatStarterGuide = !prefs.getBoolean("chat_starter_hidden:$accountUserId", false) &&
            value.status in setOf("completed", "skipped")
    }

    fun refreshNamingPreferences(onReady: () -> Unit = {}) {
        // The isLoadingNamingPreferences flag blocks a second load while one is running. onReady
        // is passed to the loader, so it is not called when the guard returns early.
        if (!canLoadSignedInAccountData() || isLoadingNamingPreferences) return
        val identity = currentAccount(); val baseUrl = runtimeBaseUrl; val generation = accountDataGeneration
        isLoadingNamingPreferences = true
        viewModelScope.launch { loadNamingPreferences(generation, baseUrl, identity, onReady) }
    }

}
