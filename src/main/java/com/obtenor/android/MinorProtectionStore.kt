/*
 * Keeps a local minor-protection switch in private SharedPreferences that combines a manual
 * PIN-guarded flag with a system flag. Enabling stores a random salt and a PIN hash, and disabling
 * checks a PIN against them. Each wrong PIN records a failure count, attempt time and retry
 * deadline, which cooldownSeconds reads back. Writes use commit, so a failed save comes back as a
 * message, while null means success.
 */
package com.obtenor.android

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

class MinorProtectionStore(context: Context) {
  private val prefs = context.getSharedPreferences("minor_protection_local_v1", Context.MODE_PRIVATE)

  /**
   * Falls back to the "enabled" key when "manual_enabled" is unset; enable and disable both remove
   * that key.
   */
  val manualEnabled: Boolean get() = prefs.getBoolean("manual_enabled", prefs.getBoolean("enabled", false))
  val systemEnabled: Boolean get() = prefs.getBoolean("system_enabled", false)
  val enabled: Boolean get() = manualEnabled || systemEnabled

  @Synchronized
  fun updateSystemEnabled(value: Boolean): Boolean = prefs.edit().putBoolean("system_enabled", value).commit()

  @Synchronized
  fun enable(pin: String, confirmation: String): String? {
    if (manualEnabled) return "未成年保护模式已开启。"
    if (!GuardianPin.valid(pin) || pin != confirmation) return "请设置并确认相同的 6 位数字监护 PIN。"
    val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
    val hash = GuardianPin.derive(pin, salt)
    // Resets the failure counters so a fresh PIN starts with no cooldown.
    val ok = prefs.edit().putString("salt", Base64.getEncoder().encodeToString(salt))
      .putString("hash", Base64.getEncoder().encodeToString(hash)).putInt("failures", 0).putLong("retry_at", 0)
      .putLong("last_attempt", 0).putBoolean("manual_enabled", true).remove("enabled").commit()
    return if (ok) null else "保存失败，尚未开启，请重试。"
  }

  // A clock set back before the last attempt counts as the full cooldown.
  @Synchronized fun cooldownSeconds(now: Long = System.currentTimeMillis()): Long {
    val retryAt = prefs.getLong("retry_at", 0L)
    val remaining = if (now < prefs.getLong("last_attempt", 0L)) MAX_COOLDOWN_MS else retryAt - now
    // Rounds up to whole seconds, so 1500 ms left gives (1500 + 999) / 1000 = 2, and a passed
    // deadline clamps to 0.
    return (remaining.coerceIn(0L, MAX_COOLDOWN_MS) + 999) / 1000
  }

  @Synchronized
  fun disable(pin: String): String? {
    if (systemEnabled) return "系统未成年人模式仍开启，请先在系统设置中关闭；本地 PIN 不能解除系统限制。"
    if (!manualEnabled) return null
    val now = System.currentTimeMillis()
    val wait = cooldownSeconds(now)
    if (wait > 0) {
      // Moves last_attempt to the earlier clock, so the full cooldown then runs from the current
      // time.
      if (now < prefs.getLong("last_attempt", 0L)) {
        prefs.edit().putLong("last_attempt", now).putLong("retry_at", now + MAX_COOLDOWN_MS).commit()
      }
      return "尝试过于频繁，请在 $wait 秒后重试。"
    }
    // Any decode failure or wrong salt or hash length counts as a wrong PIN.
    val ok = try {
      Base64.getDecoder().decode(prefs.getString("salt", ""))
        .let { salt ->
          Base64.getDecoder().decode(prefs.getString("hash", "")).let {
            salt.size == 16 && it.size == 32 && GuardianPin.valid(pin) && MessageDigest.isEqual(it, GuardianPin.derive(pin, salt))
          }
        }
    } catch (_: Throwable) { false }
    if (ok) return if (prefs.edit().putBoolean("manual_enabled", false).remove("enabled").remove("salt").remove("hash")
        .putInt("failures", 0).putLong("retry_at", 0).putLong("last_attempt", 0).commit()) null else "保存失败，保护模式仍然开启。"
    // Clamps the stored count before incrementing, so a stored 10 stays at 10.
    val failures = (prefs.getInt("failures", 0).coerceIn(0, 10) + 1).coerceAtMost(10)
    val delay = GuardianPin.retryDelayMillis(failures)
    if (!prefs.edit().putInt("failures", failures).putLong("last_attempt", now).putLong("retry_at", now + delay).commit())
      return "无法保存重试限制，请稍后重试；保护模式仍然开启。"
    return if (delay > 0) "PIN 不正确，请在 ${delay / 1000} 秒后重试。" else "PIN 不正确。连续 5 次错误后将暂停重试。"
  }

  companion object {
    private const val MAX_COOLDOWN_MS = 15 * 60_000L
    /**
     * Builds a new store on each call, reading the current preferences.
     */
    fun isEnabled(context: Context): Boolean = MinorProtectionStore(context).enabled
  }
}
