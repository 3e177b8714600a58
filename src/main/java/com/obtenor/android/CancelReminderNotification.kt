package com.obtenor.android

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context

/**
 * Drops a reminder's local mirror: the pending alarm and any notification already shown.
 */
fun cancelReminderNotification(context: Context, reminder: ReminderItem) {
    context.getSystemService(AlarmManager::class.java)
        ?.cancel(reminderAlarmIntent(context, reminder.id, reminder.title, reminder.note))
    context.getSystemService(NotificationManager::class.java)?.cancel((reminder.id ?: reminder.title).hashCode())
}
