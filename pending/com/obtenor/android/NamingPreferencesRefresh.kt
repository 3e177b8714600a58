package com.obtenor.android

import kotlin.collections.setOf
import org.json.JSONObject

internal suspend fun AvatarViewModel.refreshNamingPreferences(
    generation: Long,
    base: String,
    account: AccountIdentity,
    onReady: () -> Unit
) {
    val result = runCatching { runtimeClient.namingPreferences(base, account) }
    // A newer account-data load superseded this one; leave its loading flag alone.
    if (generation != accountDataGeneration) {
        return
    }
    loadingNamingPreferences = false
    if (base != runtimeBaseUrl || !canLoadSignedInAccountData()) {
        return
    }
    result.onSuccess { preferences ->
        applyNamingPreferences(preferences)
        val firstMeetingCompleted = firstMeetingState.completed(runtimeBaseUrl, accountUserId)
        // Naming was skipped locally or the first meeting is already done
        val namingSkipped = prefs.getBoolean("naming_skipped:$accountUserId", false) ||
            firstMeetingCompleted
        namingOnboardingVisible = shouldShowNamingOnboarding(preferences, namingSkipped)
        // Tell the server about a local skip unless it already records completed or skipped.
        if (namingSkipped && preferences.eligible && preferences.status !in setOf("completed", "skipped")) {
            val skippedPayload = JSONObject()
                .put("onboarding", JSONObject().put("status", "skipped").put("step", 2))
            saveNamingUpdate(skippedPayload, false)
        }
    }
    result.onFailure {
        namingOnboardingVisible = false
    }
    // Runs on both success and failure, but not after an early return above.
    onReady()
}
