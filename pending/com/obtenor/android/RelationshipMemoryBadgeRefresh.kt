package com.obtenor.android

internal suspend fun AvatarViewModel.refreshRelationshipMemoryBadge(
    owner: MemoryReviewRequestOwner,
    requestVersion: Long,
    baseUrl: String,
    account: AccountIdentity
) {
    val badge = runCatching {
        runtimeClient.relationshipMemoryBadge(baseUrl, account)
    }.getOrNull() ?: return

    // Drop results from a replaced owner or an older refresh.
    if (owner != memoryReviewRequestOwner() || requestVersion != overviewRefreshVersion) {
        return
    }
    // Privacy lock, minor protection or a pending save keeps the badge unchanged.
    if (privacyLocked || isMinorProtectionActive() || isSavingRelationshipMemorySettings()) {
        return
    }

    relationshipMemoryBadge = badge
}
