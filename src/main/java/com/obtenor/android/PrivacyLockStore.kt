/*
 * Persists the lock switch and a grace period in a private preferences file, and reads them fresh
 * on each property access. Setters use commit, so they block until the value is stored and return
 * whether the write succeeded.
 */
package com.obtenor.android

import android.content.Context
import android.content.SharedPreferences

/** 本机隐私锁设置，保存在本地 SharedPreferences。 */
class PrivacyLockStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    val enabled: Boolean get() = prefs.getBoolean(KEY_ENABLED, false)

    /**
     * Zero when never set.
     */
    val graceSeconds: Int get() = prefs.getInt(KEY_GRACE_SECONDS, 0)

    @Synchronized
    fun setEnabled(value: Boolean): Boolean {
        return prefs.edit().putBoolean(KEY_ENABLED, value).commit()
    }

    @Synchronized
    fun setGraceSeconds(value: Int): Boolean {
        // Clamps to 0 through 300 seconds, so 600 is stored as 300 and -5 as 0.
        val seconds = value.coerceIn(0, MAX_GRACE_SECONDS)
        return prefs.edit().putInt(KEY_GRACE_SECONDS, seconds).commit()
    }

    companion object {
        private const val PREF_NAME = "privacy_lock_local_v1"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_GRACE_SECONDS = "grace_seconds"
        private const val MAX_GRACE_SECONDS = 5 * 60
    }
}
