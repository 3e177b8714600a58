package com.obtenor.android

import android.content.Context

/**
 * Mirrors an open reminder as a local notification at its due time, moved earlier by its lead
 * minutes; true when an alarm was set.
 */
fun scheduleReminderNotification(context: Context, reminder: ReminderItem): Boolean {
    if (!isLocallySchedulableReminder(reminder)) return false
    val dueAt = parseRuntimeInstant(reminder.dueAt) ?: return false
    val at = dueAt.minusSeconds((reminder.leadMinutes ?: 0).coerceAtLeast(0) * 60L)
    return scheduleReminderAlarm(context, at, reminderAlarmIntent(context, reminder.id, reminder.title, reminder.note, at))
}
