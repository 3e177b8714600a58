/*
 * Keeps the per-account state of a chat welcome in SharedPreferences: a first-seen time, a turn
 * count capped at four, and a dismissed flag, all under one versioned key prefix. Callers should
 * call enter before completedTurn, because turns only count once enter has stamped a seen time.
 */
package com.obtenor.android

import android.content.SharedPreferences

internal class ChatWelcomeState(private val prefs: SharedPreferences) {
  private fun key(base: String, user: String): String =
    "chat_welcome.v1.${avatarOwnerKey(base, user)}"

  // Shown until dismissed, four turns are completed, or a day has passed since it was first seen.
  fun visible(base: String, user: String, now: Long = System.currentTimeMillis()): Boolean {
    val key = key(base, user)
    val seen = prefs.getLong("$key.seen", 0L)
    return !prefs.getBoolean("$key.dismissed", false) &&
      prefs.getInt("$key.turns", 0) < 4 &&
      (seen == 0L || (seen <= now && now < seen + 86_400_000L))
  }

  fun enter(base: String, user: String, knownTurns: Int, now: Long = System.currentTimeMillis()): Boolean {
    val key = key(base, user)
    if (knownTurns >= 4) {
      dismiss(base, user)
      return false
    }
    if (!visible(base, user, now)) return false
    // The first sighting is written synchronously with commit, so the recheck below sees the new
    // 24-hour window.
    if (prefs.getLong("$key.seen", 0L) == 0L) prefs.edit().putLong("$key.seen", now).commit()
    return visible(base, user, now)
  }

  fun completedTurn(base: String, user: String) {
    val key = key(base, user)
    // No turn is counted before enter stamps a seen time, or once the welcome has been hidden.
    if (prefs.getLong("$key.seen", 0L) == 0L || !visible(base, user)) return
    prefs.edit().putInt("$key.turns", (prefs.getInt("$key.turns", 0) + 1).coerceAtMost(4)).apply()
  }

  fun dismiss(base: String, user: String) {
    prefs.edit().putBoolean("${key(base, user)}.dismissed", true).apply()
  }
}
