/*
 * Holds the Android UI state for naming onboarding, the chat starter guide, app update checks,
 * registration checks and verification countdowns, and stores small flags in SharedPreferences.
 * Name edits from continueNaming, finishFirstMeeting and saveNamingPreference all pass through
 * saveNamingUpdate. That method sends a versioned JSON body, which repeats the same operation_id
 * when the same change is sent again, through runtimeClient on viewModelScope; guest sessions skip
 * the server and save names locally. Results from a coroutine are applied only if the account and
 * accountDataGeneration captured before launch still match, so a response that arrives after an
 * account switch is dropped. isSavingNamingPreferences and isCheckingAppUpdate keep each operation
 * from starting twice.
 */
package com.obtenor.android

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    private val runtimeClient: RuntimeClient

    private val prefs: SharedPreferences

    /**
     * companionNameGeneration is bumped on every naming save; accountDataGeneration is captured
     * before a launch and compared afterwards to discard stale results.
     */
    private var companionNameGeneration = 0L
    private var accountDataGeneration = 0L

    private var namingOperationId: String? = null

    /**
     * The serialized update last sent; namingOperationId is reused while this text stays
     * identical, so resending the same change sends the same operation_id.
     */
    private var namingOperationPayload: String? = null

    /**
     * The flag key includes accountUserId, so the guide is hidden only for this account.
     */
    fun dismissChatStarterGuide() {
        showChatStarterGuide = false
        prefs.edit().putBoolean("chat_starter_hidden:$accountUserId", true).apply()
    }

    /**
     * Ignored while a save is in flight, so the step cannot change under a pending request.
     */
    fun namingBack() {
        if (isSavingNamingPreferences) return
        namingOnboardingStep = 1
        namingError = null
    }

    /**
     * Step 1 holds the user's preferred name and step 2 the companion's; the flow finishes on step
     * 2 or when skipAll is set.
     */
    fun continueNaming(
        value: String,
        skip: Boolean = false,
        skipAll: Boolean = false
    ) {
        if (isSavingNamingPreferences) return
        val finishing = skipAll || namingOnboardingStep == 2
        // Guest path: names are saved locally, and the step 1 name is saved only while the guest
        // display name is not locked.
        if (guestMode) {
            if (!skip && !skipAll && value.isNotBlank()) {
                if (namingOnboardingStep == 1 && !guestDisplayNameLocked) {
                    saveGuestDisplayName(value)
                } else if (namingOnboardingStep == 2) {
                    saveCompanionDisplayName(value)
                }
            }
            if (finishing) {
                namingOnboardingVisible = false
                prefs.edit().putBoolean("naming_guest_completed", true).apply()
                selectedTab = AppTab.chat
            } else {
                namingOnboardingStep = 2
            }
            return
        }
        val body = JSONObject()
        // Comparing with the stored name avoids resending it; for example, a stored "Ann" and the
        // input " Ann " trim to the same value, so only the onboarding block is sent.
        val current = if (namingOnboardingStep == 1) namingPreferences?.preferredName.orEmpty() else namingPreferences?.companionName.orEmpty()
        if (!skip && !skipAll && value.isNotBlank() && value.trim() != current) {
            body.put(if (namingOnboardingStep == 1) "preferred_name" else "companion_name", value.trim())
        }
        // The status is "skipped" for skipAll, "completed" when finishing on step 2, and otherwise
        // "in_progress"; step is always 2.
        body.put(
            "onboarding",
            JSONObject()
                .put("status", if (finishing) if (skipAll) "skipped" else "completed" else "in_progress")
                .put("step", 2)
        )
        saveNamingUpdate(body, finishing)
    }

    /**
     * In guest mode both names are saved locally, then continueNaming with skipAll closes
     * onboarding and marks the guest flow complete.
     */
    fun finishFirstMeeting(userName: String, companionName: String) {
        if (isSavingNamingPreferences) return
        if (guestMode) {
            if (userName.isNotBlank() && !guestDisplayNameLocked) saveGuestDisplayName(userName)
            if (companionName.isNotBlank()) saveCompanionDisplayName(companionName)
            continueNaming(value = "", skipAll = true)
            return
        }
        val body = JSONObject()
        // Names here are compared and sent as given, without trimming.
        if (userName.isNotBlank() && userName != namingPreferences?.preferredName) {
            body.put("preferred_name", userName)
        }
        if (companionName.isNotBlank() && companionName != namingPreferences?.companionName) {
            body.put("companion_name", companionName)
        }
        body.put("onboarding", JSONObject().put("status", "completed").put("step", 2))
        saveNamingUpdate(body, finishOnboarding = true)
    }

    /**
     * Edits a single name outside onboarding; the body carries no onboarding block.
     */
    fun saveNamingPreference(userName: Boolean, value: String) {
        if (guestMode || value.isBlank() || isSavingNamingPreferences) return
        val body = JSONObject()
            .put(if (userName) "preferred_name" else "companion_name", value.trim())
        saveNamingUpdate(body, finishOnboarding = false)
    }

    private fun saveNamingUpdate(
        update: JSONObject,
        finishOnboarding: Boolean
    ) {
        // Returns silently in these states, with no error shown.
        if (guestMode || privacyLocked || minorProtectionActive || !legalRequiredAccepted) return
        val current = namingPreferences
        // Without loaded preferences there is no version for expected_version, so the method
        // reports an error and starts a reload instead of saving.
        if (current == null) {
            namingError = uiText("尚未读取称呼设置，请刷新后重试。", "Load your names first, then try again.")
            accountSaveStatus = namingError.orEmpty()
            refreshNamingPreferences()
            return
        }
        val payload = update.toString()
        if (namingOperationPayload != payload) {
            namingOperationPayload = payload
            namingOperationId = UUID.randomUUID().toString()
        }
        // Rebuilt from the payload string, so adding the version and operation fields leaves the
        // caller's update object unchanged.
        val body = JSONObject(payload)
            .put("expected_version", current.version)
            .put("operation_id", namingOperationId)
        val account = currentAccount()
        val accountGeneration = accountDataGeneration
        companionNameGeneration += 1L
        isSavingNamingPreferences = true
        namingError = null
        viewModelScope.launch {
            try {
                val saved = runtimeClient.saveNamingPreferences(runtimeBaseUrl, body)
                // The account changed or its data was reloaded during the request, so the result
                // no longer applies.
                if (account != currentAccount() || accountGeneration != accountDataGeneration) return@launch
                namingPreferences = saved
                if (finishOnboarding) {
                    namingOnboardingVisible = false
                    prefs.edit().putBoolean("naming_onboarding_complete:${accountUserId}", true).apply()
                    showChatStarterGuide = false
                    prefs.edit().putBoolean("chat_starter_hidden:${accountUserId}", true).apply()
                    selectedTab = AppTab.chat
                    accountSaveStatus = uiText("首次见面已完成，现在可以开始聊天。", "First meeting is complete. You can start chatting now.")
                }
            } catch (error: Throwable) {
                // Only Exceptions are handled; any other Throwable is rethrown, though the finally
                // block still runs.
                val failure = error as? Exception ?: throw error
                if (account != currentAccount() || accountGeneration != accountDataGeneration) return@launch
                // A version conflict is detected from the message text. The stored operation is
                // cleared so the next save gets a new id, then the preferences are reloaded and
                // onboarding reopens at the first missing name. For example, a blank companionName
                // gives step 2, and a stored onboardingStep of 5 with both names set is clamped to
                // 2.
                if (failure.message?.contains("版本已变化") == true) {
                    namingOperationPayload = null
                    namingOperationId = null
                    refreshNamingPreferences {
                        if (account == currentAccount() && accountGeneration == accountDataGeneration) {
                            namingOnboardingVisible = true
                            val preferences = namingPreferences
                            val step = when {
                                preferences?.preferredName.isNullOrBlank() -> 1
                                preferences?.companionName.isNullOrBlank() -> 2
                                else -> preferences?.onboardingStep?.coerceIn(1, 2) ?: 1
                            }
                            namingOnboardingStep = step
                            accountSaveStatus = uiText("称呼设置已在其他设备更新，已刷新后重新保存。", "Naming settings were updated elsewhere and have been refreshed.")
                            namingError = accountSaveStatus
                        }
                    }
                } else {
                    namingError = uiText("AI 知道你们相互的称呼失败：${failure.message}", "Failed to save names: ${failure.message}")
                    accountSaveStatus = namingError.orEmpty()
                }
            } finally {
                // The saving flag is cleared only for the same account and generation.
                if (account == currentAccount() && accountGeneration == accountDataGeneration) {
                    isSavingNamingPreferences = false
                }
            }
        }
    }

    fun dismissAppUpdatePrompt() {
        // Forced updates are never recorded as dismissed, so their prompt can return later.
        latestAndroidRelease?.takeIf { !it.forceUpdate }?.let { release ->
            prefs.edit().putInt("app_update_dismissed_version_code", release.versionCode).apply()
        }
        showAppUpdatePrompt = false
    }

    fun markAppUpdatePromptOpened() {
        showAppUpdatePrompt = false
    }

    fun checkAppUpdate(
        showPrompt: Boolean = false,
        automatic: Boolean = false
    ) {
        if (isCheckingAppUpdate) return
        isCheckingAppUpdate = true
        appUpdateStatus = uiText("正在检查最新版本...", "Checking for updates...")
        viewModelScope.launch {
            runCatching { runtimeClient.latestAndroidRelease(runtimeBaseUrl) }
                .onSuccess { release ->
                    val valid = release.ok && release.versionCode > 0 && release.versionName.isNotBlank()
                    // A release counts as valid only with ok set, a positive versionCode and a
                    // non-blank versionName; otherwise the stored release is cleared.
                    latestAndroidRelease = if (valid) release else null
                    // Only automatic checks that returned a valid release record the time of the
                    // check.
                    if (automatic && valid) {
                        prefs.edit().putLong("app_update_last_check_at", System.currentTimeMillis()).apply()
                    }
                    // 100 / V0.6.0 is the version of this build
                    val newer = valid && release.versionCode > 100
                    prefs.getInt("app_update_dismissed_version_code", 0)
                    if (!newer) {
                        showAppUpdatePrompt = false
                    }
                    // The first matching branch wins: a newer release, one equal to 100, a valid
                    // but lower one, and finally an invalid manifest.
                    appUpdateStatus = when {
                        newer -> uiText(
                            "发现新版本 V${release.versionName}，请在应用商店内更新。",
                            "New version V${release.versionName} is available. Please update from your app store."
                        )
                        newer -> uiText(
                            "发现新版本 V${release.versionName}，可在应用内查看并下载。",
                            "New version V${release.versionName} is available to review and download."
                        )
                        valid && release.versionCode == 100 -> uiText(
                            "当前已是最新版本 V0.6.0。",
                            "You are on the latest version V0.6.0."
                        )
                        valid -> uiText(
                            "当前版本 V0.6.0 高于发布清单版本。",
                            "Current version is newer than the release manifest."
                        )
                        else -> uiText("已连接服务，但未读取到有效版本信息。", "Connected, but no valid release version was found.")
                    }
                }
                .onFailure { error ->
                    latestAndroidRelease = null
                    // Falls back to a generic hint when the error has no message.
                    appUpdateStatus = uiText(
                        "检查更新失败：${error.message ?: "请稍后重试"}",
                        "Update check failed: ${error.message ?: "try again later"}"
                    )
                }
            // Runs after either outcome, because runCatching absorbs the failure.
            isCheckingAppUpdate = false
        }
    }

    /**
     * Returns true only when every rule passes; the first failing rule sets accountSaveStatus and
     * the rest are skipped, so the rules' order decides which message is shown.
     */
    private fun validateRegistrationFields(
        identifier: String,
        password: String,
        confirmPassword: String,
        inviteCode: String
    ): Boolean {
        val cleanIdentifier = identifier.trim()
        val cleanInviteCode = inviteCode.trim()
        when {
            cleanIdentifier.isBlank() -> accountSaveStatus = uiText("请填写用户名。", "Enter a username.")
            // The pattern fixes the first character and a total length of 3 to 32; "ab" fails
            // here, while "12345" passes and is caught by the digits-only rule next.
            cleanIdentifier.length !in 3..32 || !Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{2,31}$").matches(cleanIdentifier) ->
                accountSaveStatus = uiText(
                    "用户名需为 3-32 位，以字母或数字开头，仅支持字母、数字、._:-。",
                    "Username must be 3-32 chars, start with a letter or number, and only use letters, numbers, . _ : -."
                )
            cleanIdentifier.matches(Regex("^[0-9]+$")) ->
                accountSaveStatus = uiText(
                    "用户名不能全部为数字；手机号请使用手机号注册。",
                    "A username cannot contain digits only. Use phone registration for a mobile number."
                )
            cleanInviteCode.isBlank() -> accountSaveStatus = uiText("请输入内测邀请码。", "Enter the beta invite code.")
            // Length counts characters, and any whitespace, including tabs, rejects the password.
            password.length < 8 || password.any(Char::isWhitespace) ->
                accountSaveStatus = uiText(
                    "密码至少 8 个字符，不能包含空格；不要求字母和数字组合。",
                    "Password must be at least 8 characters and contain no spaces; letters and digits are not both required."
                )
            password != confirmPassword ->
                accountSaveStatus = uiText("两次输入的密码不一致。", "The two passwords do not match.")
            else -> return true
        }
        return false
    }

    /**
     * Rounds up to whole seconds: a deadline 1,500 ms ahead gives (1500 + 999) / 1000 = 2, past
     * deadlines clamp to 0, and an unknown key gives 0.
     */
    fun verificationCountdownSeconds(key: String): Int =
        verificationDeadlines[key]?.let { deadline ->
            ((deadline - verificationCountdownNow + 999L) / 1000L).toInt().coerceAtLeast(0)
        } ?: 0

    fun verificationCountdownLabel(key: String, defaultLabel: String): String =
        verificationCountdownText(verificationCountdownSeconds(key), defaultLabel)

    private fun startVerificationCountdown(key: String, seconds: Int) {
        // Clamped to between 1 second and 1 day, so 0 becomes 1 and 100000 becomes 86400.
        val bounded = seconds.coerceIn(1, 86_400)
        val deadline = System.currentTimeMillis() + bounded * 1000L
        // The map is replaced with a new one rather than mutated, and the deadline is also saved
        // in prefs under a key-specific name.
        verificationDeadlines = verificationDeadlines + (key to deadline)
        prefs.edit().putLong("verification_deadline_$key", deadline).apply()
        // Refreshing now before starting the ticker makes the first label show the full count.
        verificationCountdownNow = System.currentTimeMillis()
        startVerificationCountdownTicker()
    }

}
