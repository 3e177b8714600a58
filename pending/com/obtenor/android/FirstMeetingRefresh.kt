package com.obtenor.android

internal suspend fun AvatarViewModel.refreshFirstMeeting(
    generation: Long,
    base: String,
    account: AccountIdentity
) {
    val profile = runCatching {
        runtimeClient.avatarCommerce(
            base,
            account,
            "GET",
            "/pet-profile",
            null
        )
    }.getOrNull()
    // Discard a response that arrived after the generation, base URL or account changed.
    if (
        generation != companionNameGeneration ||
        base != runtimeBaseUrl ||
        account != currentAccount()
    ) {
        return
    }
    // Skip while a save is in flight so server data cannot overwrite it.
    if (isSavingCompanionName()) {
        return
    }
    val companionName = profile
        ?.optJSONObject("profile")
        ?.optJSONObject("companion_name")
    if (
        companionName?.optString("safety_status") != "approved" ||
        companionName.optString("value").isBlank()
    ) {
        return
    }

    companionDisplayName = companionName.getString("value")
    prefs.edit()
        .putString(companionNamePreferenceKey(), companionDisplayName)
        .apply()
}
