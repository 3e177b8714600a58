package com.obtenor.android

/** Submits proactive greeting preferences and applies the result while the request owner is still current. */
private suspend fun AvatarViewModel.saveProactivePreferences(
    requestOwner: MemoryReviewRequestOwner,
    runtimeBaseUrl: String,
    account: AccountIdentity,
    enabled: Boolean,
    gentleGreetingEnabled: Boolean,
    holidayEnabled: Boolean,
    holidayGoalContextEnabled: Boolean,
    audienceTags: Set<String>,
    schoolCalendarRegion: String,
    cohortDateGreetingsEnabled: Boolean,
    personalDateGreetingsEnabled: Boolean,
    quietStart: String,
    quietEnd: String
) {
    val result = runCatching {
        // Every sub-flag is ANDed with enabled, so turning the master switch off sends all of them
        // off. Goal context also needs holidays on, and cohort greetings need at least one
        // audience tag.
        runtimeClient.updateProactivePreferences(
            runtimeBaseUrl,
            account,
            if (enabled) "enabled" else "disabled",
            enabled && gentleGreetingEnabled,
            enabled && holidayEnabled,
            enabled && holidayEnabled && holidayGoalContextEnabled,
            audienceTags,
            schoolCalendarRegion.takeIf { audienceTags.contains("teacher_k12") }.orEmpty(),
            enabled && cohortDateGreetingsEnabled && audienceTags.isNotEmpty(),
            enabled && personalDateGreetingsEnabled,
            quietStart,
            quietEnd
        )
    }
    // Results are dropped if the owner changed or protection became active. In that case the
    // saving flag is left as it was.
    if (requestOwner != memoryReviewRequestOwner() || privacyLocked || isMinorProtectionActive()) {
        return
    }
    overviewRefreshVersion += 1
    refreshingOverview = false
    result.onSuccess { preferences ->
        proactivePreferences = preferences
        // The message follows the consent the runtime returned, not the requested switch.
        proactivePreferencesStatus = if (preferences.holidayConsent == "enabled") {
            uiText("主动问候设置已保存。", "Proactive greeting settings saved.")
        } else {
            uiText("主动问候、公共假日和重要日期提示已关闭。", "Proactive greetings, public holiday, and special-date prompts are off.")
        }
        if (backgroundSyncEnabled) requestReminderBackgroundSync(appContext)
    }.onFailure { error ->
        if (!handleExpiredAccountSession(error)) {
            proactivePreferencesStatus = error.message
                ?: uiText("主动陪伴设置暂时没有保存成功。", "Proactive companion settings could not be saved.")
        }
    }
    savingProactivePreferences = false
}
