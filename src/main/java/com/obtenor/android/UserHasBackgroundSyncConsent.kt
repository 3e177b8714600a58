package com.obtenor.android

import android.content.SharedPreferences

/**
 * Consent is kept per user id in the "background_sync_enabled_users" set; a blank id never has it.
 */
fun userHasBackgroundSyncConsent(prefs: SharedPreferences, userId: String): Boolean =
    userId.isNotBlank() && prefs.getStringSet("background_sync_enabled_users", emptySet()).orEmpty().contains(userId)
