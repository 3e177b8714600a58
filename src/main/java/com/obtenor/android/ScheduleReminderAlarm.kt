package com.obtenor.android

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import java.time.Instant

/**
 * Sets a wake-up alarm for a future time: exact when the app may, inexact otherwise, and records
 * when and for when for the reminder verification. Past times, minor protection or a missing
 * alarm service schedule nothing and give false.
 */
internal fun scheduleReminderAlarm(context: Context, at: Instant, alarm: PendingIntent): Boolean {
    if (MinorProtectionStore.isEnabled(context) || !at.isAfter(Instant.now())) return false
    val manager = context.getSystemService(AlarmManager::class.java) ?: return false
    if (canScheduleExactReminder(context)) {
        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toEpochMilli(), alarm)
    } else {
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toEpochMilli(), alarm)
    }
    context.getSharedPreferences("avatar_code_android", Context.MODE_PRIVATE).edit()
        .putString("reminder_verify_scheduled_at", Instant.now().toString())
        .putString("reminder_verify_trigger_at", at.toString())
        .apply()
    return true
}
