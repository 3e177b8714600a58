package com.obtenor.android

private suspend fun AvatarViewModel.refineGoalTitleAndUpdate(
    identity: AccountIdentity,
    goalId: String,
    requestedTitle: String
) {
    // Any thrown error or null result leaves goals untouched.
    val refined = runCatching {
        runtimeClient.refineGoalTitle(runtimeBaseUrl, identity, goalId, requestedTitle)
    }.getOrNull() ?: return
    // Matches on the refined goal's id, not on goalId.
    goals = goals.map { existing ->
        if (existing.id == refined.id) refined else existing
    }
}
