package com.obtenor.android

import android.content.SharedPreferences

// Copies the old per-user avatar path to the owner-scoped key once, without overwriting an existing value.
internal fun migrateLegacyAvatar(prefs: SharedPreferences, baseUrl: String, userId: String) {
    val markerKey = "profile_avatar_migrated:$userId"
    // The marker key omits baseUrl, so only the first baseUrl's owner key ever receives the copy.
    if (prefs.getBoolean(markerKey, false)) {
        return
    }
    val ownerKey = avatarOwnerKey(baseUrl, userId)
    val currentKey = "custom_avatar_path.$ownerKey"
    val legacyKey = "profile_avatar:$userId"
    val legacy = prefs.getString(legacyKey, null)?.takeIf { it.isNotBlank() }
    prefs.edit().apply {
        // This is set even when nothing is copied, so later calls return early.
        putBoolean(markerKey, true)
        if (!prefs.contains(currentKey) && legacy != null) {
            putString(currentKey, legacy)
        }
        commit()
    }
}
