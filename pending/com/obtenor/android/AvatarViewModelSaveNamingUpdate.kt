package com.obtenor.android

import org.json.JSONObject

/** Saves naming preferences, finishes onboarding only after a successful save, and refreshes the overview. */
private suspend fun AvatarViewModel.saveNamingUpdate(
    generation: Long,
    account: AccountIdentity,
    body: JSONObject,
    finishOnboarding: Boolean,
    update: JSONObject
) {
    // Save failures are caught here and handled in onFailure rather than thrown to the caller.
    runCatching {
        runtimeClient.saveNamingPreferences(runtimeBaseUrl, account, body)
    }.onSuccess { savedPreferences ->
        if (generation == accountDataGeneration) {
            applyNamingPreferences(savedPreferences)
            if (finishOnboarding) {
                firstMeetingState.finishWithName(
                    runtimeBaseUrl,
                    accountUserId,
                    savedPreferences.preferredName
                )
                firstMeetingCompleted = true
            }
            // Once the runtime reports the naming as completed or skipped, the local skip marker
            // is no longer needed.
            if (savedPreferences.status in setOf("completed", "skipped")) {
                prefs.edit().remove("naming_skipped:$accountUserId").apply()
            }
            namingOperationPayload = null
            namingOperationId = null
            accountSaveStatus = uiText("称呼已保存，可在记忆资产中修改。", "Name saved. Edit it in Memory Bank anytime.")
            if (finishOnboarding) {
                namingOnboardingVisible = false
                selectedTab = AppTab.chat
                requestedAccountSection = null
                resumeConversationNavigation()
                // The welcome message is best-effort: if it fails, navigation and the refresh
                // still go ahead.
                runCatching {
                    runtimeClient.ensureFirstWelcome(
                        runtimeBaseUrl,
                        account,
                        activeChatSessionId ?: account.sessionId,
                        savedPreferences.preferredName,
                        uiText("zh", "en") == "en"
                    )
                }
                // Checked again because ensureFirstWelcome suspended and the account may have
                // changed meanwhile.
                if (generation == accountDataGeneration) {
                    syncActiveChatSessionWithRuntime()
                    if (messages.isEmpty()) {
                        restoreRecentChatSessionsFromRuntimeIfNeeded(chatOwnerKey())
                    }
                    refreshOverview()
                }
            } else {
                refreshOverview()
            }
        }
    }.onFailure { rawError ->
        if (generation != accountDataGeneration) return@onFailure
        // On a conflict, the latest preferences are reloaded and the pending operation is cleared.
        // Other failures keep the operation set.
        if (rawError.message.orEmpty().contains("naming_preferences_conflict")) {
            namingError = uiText("称呼已在其他页面更新，请核对输入后重新保存。", "Your names changed elsewhere. Review your input and save again.")
            runCatching {
                runtimeClient.namingPreferences(runtimeBaseUrl, account)
            }.onSuccess { latest ->
                if (generation == accountDataGeneration) {
                    namingPreferences = latest
                    companionDisplayName = latest.companionName
                }
            }
            namingOperationPayload = null
            namingOperationId = null
        } else {
            namingError = uiText("未能保存，请检查网络或修改称呼后重试。", "Could not save. Check your connection or edit the name, then retry.")
        }
        // A skipped onboarding is still closed locally even though the save failed.
        if (update.optJSONObject("onboarding")?.optString("status") == "skipped") {
            firstMeetingState.finish(runtimeBaseUrl, accountUserId)
            prefs.edit().putBoolean("naming_skipped:$accountUserId", true).apply()
            namingOnboardingVisible = false
            showChatStarterGuide = true
            selectedTab = AppTab.chat
            requestedAccountSection = null
        }
        accountSaveStatus = namingError.orEmpty()
    }
    // Only the current generation clears the flag, so a stale run cannot reset a newer save.
    if (generation == accountDataGeneration) savingNamingPreferences = false
}
