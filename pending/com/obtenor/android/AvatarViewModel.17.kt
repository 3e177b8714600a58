/*
 * Holds the Android view model's account session and avatar commerce state. Sign-in stores an
 * identity, logout swaps in fixed guest values, and both save to shared preferences and a token
 * vault. Both also cancel or schedule background sync work, and both reset account-scoped UI state
 * when the chat owner key changes. Avatar and commerce refreshes first rebind four shared
 * controllers to the current base URL and account. They then refresh only when the user is signed
 * in, unlocked, not under minor protection and has accepted the legal terms.
 */
package com.obtenor.android

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    internal val appContext = application.applicationContext
    internal val prefs = appContext.getSharedPreferences("obtenor_android", Context.MODE_PRIVATE)
    /**
     * A SupervisorJob lets one failed send leave its siblings running, and cancelChildren on
     * sign-in stops in-flight sends while keeping the scope usable.
     */
    private val sendScope = CoroutineScope(SupervisorJob() + ioDispatcher)
    private val shared = AvatarSharedControllers(appContext)
    private val avatarCommerce = shared.avatarCommerce
    private val benefitCommerce = shared.benefitCommerce
    private val commerceHistory = shared.commerceHistory
    private val commerceReferral = shared.commerceReferral
    /**
     * A counter that saveCustomAvatar snapshots at launch and passes to its task alongside the
     * expected owner.
     */
    internal var accountDataGeneration = 0L
    internal var companionNameGeneration = 0L
    private var pendingNavigation: NavigationDestination? = null
    private var profileEntitlementJob: Job? = null

    /**
     * Checks the error message for known server codes in order, and the first substring that
     * matches picks the user-facing text. Hourly and daily code limits share one text. For an
     * unmatched message the fallback and raw message are joined and trimmed: fallback "Failed."
     * with message "timeout" gives "Failed. timeout", and a null message gives just "Failed.".
     */
    private fun accountSecurityErrorMessage(error: Throwable, fallback: String): String {
        val message = error.message.orEmpty()
        return when {
            message.contains("invalid_password") -> uiText("当前密码不正确。", "The current password is incorrect.")
            message.contains("too_many_password_attempts") -> uiText("当前密码连续输入错误次数过多，为了账号安全已暂时锁定，请稍后再试。", "Too many incorrect password attempts. This account is temporarily locked for its safety. Try again later.")
            message.contains("password_required") -> uiText("该账号没有登录密码，请使用短信验证码确认注销。", "This account has no password. Confirm deletion with an SMS code.")
            message.contains("verified_phone_required") -> uiText("该账号既没有登录密码也没有已验证的手机号，请联系账号支持注销。", "This account has neither a password nor a verified mobile number. Contact account support to delete it.")
            message.contains("verification_code_not_found") -> uiText("没有待确认的验证码，请先获取验证码。", "No pending verification code. Request a code first.")
            message.contains("verification_attempts_exceeded") -> uiText("验证码尝试次数过多，请重新获取。", "Too many code attempts. Request a new code.")
            message.contains("verified_email_required") -> uiText("当前账号没有已验证邮箱，请先绑定并验证邮箱。", "This account has no verified email. Bind and verify an email first.")
            message.contains("password_reset_not_available") -> uiText("该账号暂时无法用这个方式重置密码，请确认用户名、邮箱或手机号是否属于同一个账号。", "This account cannot be reset that way right now. Check that the username, email or mobile number belong to the same account.")
            message.contains("password_too_short") -> uiText("新密码至少需要 8 位。", "The new password needs at least 8 characters.")
            message.contains("email_unavailable") -> uiText("该邮箱暂时无法绑定。", "This email cannot be bound.")
            message.contains("email_already_bound") -> uiText("该邮箱已经完成绑定。", "This email is already bound.")
            message.contains("invalid_phone") -> uiText("手机号格式不正确。", "The mobile number is invalid.")
            message.contains("phone_unavailable") -> uiText("该手机号已绑定其他账号。", "This mobile number is bound to another account.")
            message.contains("phone_already_bound") -> uiText("该手机号已经完成绑定。", "This mobile number is already bound.")
            message.contains("verification_code_recently_sent") -> uiText("验证码刚刚发送，请稍后再试。", "A code was just sent. Try again shortly.")
            message.contains("verification_code_hourly_limit") || message.contains("verification_code_daily_limit") -> uiText("验证码发送次数已达上限，请稍后再试。", "Too many codes were requested. Try again later.")
            message.contains("invalid_verification_code") -> uiText("验证码不正确或已过期，请重新获取。", "The verification code is incorrect or expired. Request a new one.")
            message.contains("verification_code_expired") -> uiText("验证码已过期，请重新获取。", "The verification code has expired.")
            message.contains("invalid_access_token") -> uiText("安全会话已过期，请重新登录。", "The security session expired. Sign in again.")
            else -> "$fallback ${error.message.orEmpty()}".trim()
        }
    }

    fun saveAccountIdentity(
        userId: String,
        memoryScope: String,
        sessionId: String,
        accessToken: String,
        statusMessage: String = uiText("账号已登录，正在同步。", "Signed in. Syncing account."),
        policyUpdateRequired: Boolean = false,
        loginConsentRecorded: Boolean = false,
    ) {
        // These resets run before validation, so a rejected sign-in still clears the SMS target,
        // interactions and fact sharing.
        smsAuthCodeSentTo = null
        // Captured before the identity changes so the owner key can be compared afterwards.
        val previousOwner = chatOwnerKey()
        conversationInteractions.clear()
        memoryFactSharing.clear()
        // A pending navigation survives only a sign-in from guest mode; it is restored at the end,
        // so a signed-in user switching accounts loses it.
        val pending = pendingNavigation.takeIf { isGuestMode }
        val nextUserId = userId.trim()
        // A blank memory scope falls back to the trimmed user id.
        val nextMemoryScope = memoryScope.trim().ifBlank { nextUserId }
        val nextSessionId = sessionId.trim()
        if (nextUserId.isBlank() || nextSessionId.isBlank()) {
            accountSaveStatus = uiText("请输入用户名和密码。", "Enter username and password.")
            return
        }
        // The token is only checked for blankness here, and it is trimmed when stored below.
        val nextAccessToken = accessToken.ifBlank {
            accountSaveStatus = uiText("登录未取得安全会话，请重新登录。", "Sign-in did not return a security session. Sign in again.")
            return
        }
        sendScope.coroutineContext.cancelChildren()
        sending = false
        pendingInput = ""
        runtimeStatusText = null
        runtimeStreamPreview = null
        accountUserId = nextUserId
        companionNameGeneration += 1
        accountMemoryScope = nextMemoryScope
        accountSessionId = nextSessionId
        accountAccessToken = nextAccessToken.trim()
        // A required policy update forces re-acceptance and wins over consent recorded during this
        // login. With neither flag set, the stored legal state stays untouched.
        if (policyUpdateRequired) {
            legalPolicyUpdatePending = true
            legalRequiredAccepted = false
            prefs.edit().putBoolean("legal_policy_update_pending", true).putBoolean("legal_required_accepted", false).apply()
        } else if (loginConsentRecorded) {
            legalPolicyUpdatePending = false
            legalRequiredAccepted = true
            prefs.edit().putBoolean("legal_required_accepted", true).remove("legal_policy_update_pending").putString("legal_policy_version", "2026-10-26-store-v2").apply()
        }
        // The access token goes to the vault, not to the plain preferences written below.
        AccountAccessTokenVault.write(appContext, accountAccessToken)
        if (accountMode == AccountMode.Guest) accountMode = AccountMode.Registered
        // Scoped UI state is reset and privacy locked only when the owner actually changed, so
        // signing in again as the same owner keeps the current view.
        if (previousOwner != chatOwnerKey()) {
            resetAccountScopedUiState()
            lockPrivacyNow()
        }
        prefs.edit()
            .putString("account_user_id", nextUserId)
            .putString("account_memory_scope", nextMemoryScope)
            .putString("account_session_id", nextSessionId)
            .putString("account_mode", accountMode.key)
            .apply()
        // Background sync consent is read per user. Without consent both unique work names are
        // cancelled, so sync left scheduled by a previous account stops.
        backgroundSyncEnabled = userHasBackgroundSyncConsent(prefs, nextUserId)
        if (backgroundSyncEnabled) scheduleOptInBackgroundSync(appContext) else {
            WorkManager.getInstance(appContext).apply {
                cancelUniqueWork("avatar-background-sync-opt-in")
                cancelUniqueWork("avatar-reminder-background-sync-now")
            }
        }
        resetQrLoginUiState()
        accountSaveStatus = statusMessage
        showStandaloneAuthEntry = false
        prefs.edit().putBoolean("auth_entry_dismissed", true).apply()
        // Consented services start directly only when consent was recorded in this login with no
        // pending policy update; otherwise the account is refreshed.
        if (loginConsentRecorded && !policyUpdateRequired) startConsentedServices() else refreshSignedInAccountAfterEntry()
        pendingNavigation = pending
        refreshFirstMeeting()
        // Incremented last, after every other field has its new value.
        authCompletionSequence += 1
    }

    fun logoutAccount() {
        smsAuthCodeSentTo = null
        conversationInteractions.clear()
        memoryFactSharing.clear()
        // Read before the mode switch so the comparison below can detect the owner change.
        val previousOwner = chatOwnerKey()
        accountMode = AccountMode.Guest
        accountUserId = "android-mvp-user"
        accountMemoryScope = "android-mvp-user"
        accountSessionId = "android-mvp-session"
        // Guest mode uses fixed ids and an empty token; the vault copy is cleared separately
        // below.
        accountAccessToken = ""
        backgroundSyncEnabled = false
        WorkManager.getInstance(appContext).apply {
            cancelUniqueWork("avatar-background-sync-opt-in")
            cancelUniqueWork("avatar-reminder-background-sync-now")
        }
        if (previousOwner != chatOwnerKey()) resetAccountScopedUiState()
        AccountAccessTokenVault.clear(appContext)
        accountSyncStatus = null
        accountSecurityStatus = null
        accountProfile = null
        clearContactAuthorization()
        accountSecurityMessage = null
        engagementSummary = null
        engagementLedger = emptyList()
        engagementStatus = uiText("登录后查看伴忆积分。", "Sign in to view Banivia Points.")
        billingOverview = null
        // The entitlement job is cancelled before the entitlement is cleared, so a late result
        // cannot refill it after logout.
        profileEntitlementJob?.cancel()
        profileEntitlementJob = null
        profileEntitlement = null
        selectedBillingProductId = null
        currentBillingOrder = null
        wechatPayLaunchRequest = null
        billingStatus = uiText("登录后可查看会员状态。", "Sign in to view membership status.")
        // Setting auth_entry_dismissed back to false makes the standalone sign-in entry appear
        // again on the next launch.
        prefs.edit()
            .putString("account_user_id", "android-mvp-user")
            .putString("account_memory_scope", "android-mvp-user")
            .putString("account_session_id", "android-mvp-session")
            .putString("account_mode", AccountMode.Guest.key)
            .putBoolean("auth_entry_dismissed", false)
            .apply()
        showStandaloneAuthEntry = true
        selectedTab = AppTab.chat
        resetQrLoginUiState()
        accountSaveStatus = uiText("已退出登录。", "Signed out.")
        // Chat sessions are reloaded for the guest owner now in effect.
        loadChatSessionsForCurrentOwner()
        lockPrivacyNow()
    }

    /**
     * Returns true only for an HTTP unauthorized error while signed in. The expired-session text
     * is set after logoutAccount, overwriting its "Signed out" status.
     */
    internal fun handleExpiredAccountSession(error: Throwable): Boolean {
        if (!error.isHttpUnauthorized() || isGuestMode) return false
        logoutAccount()
        accountSaveStatus = uiText("登录状态已失效，请重新登录。", "Your sign-in has expired. Please sign in again.")
        return true
    }

    /**
     * Account, base URL, owner key, generation and preference key are all captured before launch,
     * so the task keeps them even if the account changes meanwhile.
     */
    fun saveCustomAvatar(sourceUri: Uri, cropScale: Float = 1f) {
        if (isGuestMode || privacyLocked || isMinorProtectionActive) return
        val account = currentAccount()
        val baseUrl = runtimeBaseUrl
        val expectedOwner = avatarOwnerKey(baseUrl, accountUserId)
        val expectedGeneration = accountDataGeneration
        val preferenceKey = avatarPhotoPreferenceKey()
        viewModelScope.launch(block = saveCustomAvatarTask(account, sourceUri, cropScale, expectedGeneration, expectedOwner, preferenceKey))
    }

    /**
     * A separate avatar path is stored for each owner key built from the base URL and user id.
     */
    private fun avatarPhotoPreferenceKey(): String =
        "custom_avatar_path." + avatarOwnerKey(runtimeBaseUrl, accountUserId)

    /**
     * Guest mode binds every controller with a null account and shows no local avatar; a signed-in
     * user first has any legacy avatar migrated.
     */
    private fun bindAvatarCommerce() {
        chatWelcomeVisible = false
        if (!isGuestMode) migrateLegacyAvatar(prefs, runtimeBaseUrl, accountUserId)
        localAvatarPath = if (isGuestMode) null else prefs.getString(avatarPhotoPreferenceKey(), null)
        val account = if (isGuestMode) null else currentAccount()
        avatarCommerce.bind(runtimeBaseUrl, account)
        benefitCommerce.bind(runtimeBaseUrl, account)
        commerceHistory.bind(runtimeBaseUrl, account)
        commerceReferral.bind(runtimeBaseUrl, account)
        firstMeetingCompleted = readFirstMeetingCompleted()
        // The companion name is stored per preference key and defaults to the built-in name.
        companionDisplayName = prefs.getString(companionNamePreferenceKey(), null) ?: uiText("小伴", "Banivia")
    }

    fun refreshAvatarCommerce() {
        bindAvatarCommerce()
        // Binding always happens, even when the gate blocks the refresh, so controller state
        // tracks the current account.
        if (!isGuestMode && !privacyLocked && !isMinorProtectionActive && legalRequiredAccepted) avatarCommerce.refresh()
    }

    fun refreshBenefitCommerce() {
        bindAvatarCommerce()
        if (!isGuestMode && !privacyLocked && !isMinorProtectionActive && legalRequiredAccepted) benefitCommerce.refresh()
    }

    fun refreshCommerceHistory() {
        bindAvatarCommerce()
        if (!isGuestMode && !privacyLocked && !isMinorProtectionActive && legalRequiredAccepted) commerceHistory.refresh()
    }

    fun refreshCommerceReferral() {
        bindAvatarCommerce()
        if (!isGuestMode && !privacyLocked && !isMinorProtectionActive && legalRequiredAccepted) commerceReferral.refresh()
    }

    /**
     * A guest gets an identity built from guestId with an empty token. For a signed-in user, blank
     * fields are replaced by the fixed default ids and the token is passed through unchanged.
     */
    internal fun currentAccount(): AccountIdentity {
        if (isGuestMode) return AccountIdentity(guestId, guestId, "guest", "")
        return AccountIdentity(
            sessionId = accountSessionId.trim().ifBlank { "android-mvp-session" },
            userId = accountUserId.trim().ifBlank { "android-mvp-user" },
            memoryScope = accountMemoryScope.trim().ifBlank { "android-mvp-user" },
            accessToken = accountAccessToken,
        )
    }

}
