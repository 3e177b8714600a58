package com.obtenor.android

/**
 * Open reminders (no status, pending, confirmed or scheduled) with a due time that parses; done,
 * cancelled or deleted ones never get a local notification.
 */
fun isLocallySchedulableReminder(reminder: ReminderItem): Boolean =
    (reminder.status == null || reminder.status in setOf("pending", "confirmed", "scheduled")) &&
        parseRuntimeInstant(reminder.dueAt) != null
