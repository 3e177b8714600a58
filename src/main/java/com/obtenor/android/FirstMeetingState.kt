package com.obtenor.android

import android.content.SharedPreferences

/**
 * Flags are keyed on both baseUrl and userId through avatarOwnerKey.
 */
class FirstMeetingState(
    private val prefs: SharedPreferences,
) {
    fun completed(baseUrl: String, userId: String): Boolean =
        prefs.getBoolean(key(baseUrl, userId), false)

    fun finish(baseUrl: String, userId: String): Boolean =
        prefs.edit().putBoolean(key(baseUrl, userId), true).commit()

    fun userName(baseUrl: String, userId: String): String =
        prefs.getString(key(baseUrl, userId) + NAME_KEY_SUFFIX, "").orEmpty()

    /**
     * Flag and name share one commit, so they are stored together; false means the write failed.
     */
    fun finishWithName(baseUrl: String, userId: String, name: String): Boolean =
        prefs.edit()
            .putBoolean(key(baseUrl, userId), true)
            .putString(key(baseUrl, userId) + NAME_KEY_SUFFIX, name)
            .commit()

    private fun key(baseUrl: String, userId: String): String =
        "first_meeting.v1." + avatarOwnerKey(baseUrl, userId)

    private companion object {
        const val NAME_KEY_SUFFIX = ".name"
    }
}
