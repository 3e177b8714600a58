package com.obtenor.android

internal suspend fun AvatarViewModel.toggleProactivePaused(
    owner: MemoryReviewRequestOwner,
    baseUrl: String,
    account: AccountIdentity,
    next: Boolean,
) {
    // A response that did not apply the requested value is treated as a failure.
    val result = runCatching {
        runtimeClient.updateProactivePaused(baseUrl, account, next).also { updated ->
            check(updated.proactivePaused == next) { "proactive_pause_not_applied" }
        }
    }
    // Checked after the request, so a reply for a stale owner, a locked screen or minor protection
    // changes nothing.
    if (owner != memoryReviewRequestOwner() || privacyLocked || isMinorProtectionActive) return

    overviewRefreshVersion += 1
    isRefreshingOverview = false
    result
        .onSuccess { updated ->
            proactivePreferences = updated
            proactivePausedLocal = updated.proactivePaused
            prefs.edit().putBoolean("proactive_paused_local", updated.proactivePaused).apply()
            proactivePreferencesStatus = if (updated.proactivePaused) {
                uiText(
                    "已暂停主动陪伴，所有端都会生效。",
                    "Proactive companion is paused on every device.",
                )
            } else {
                uiText(
                    "已恢复主动陪伴，所有端都会生效。",
                    "Proactive companion resumed on every device.",
                )
            }
        }
        .onFailure { error ->
            if (!handleExpiredAccountSession(error)) {
                proactivePreferencesStatus = error.message
                    ?: uiText(
                        "主动陪伴暂停状态没有同步成功。",
                        "Could not sync the proactive companion pause state.",
                    )
            }
        }
    isSavingProactivePreferences = false
}
