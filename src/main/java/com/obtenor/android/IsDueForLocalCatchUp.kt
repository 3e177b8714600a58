package com.obtenor.android

import java.time.Duration
import java.time.Instant

/**
 * An open reminder that fell due within the last day, while no local alarm could fire for it.
 * Whether it was already shown is left to showReminderNotificationNow.
 */
fun isDueForLocalCatchUp(reminder: ReminderItem, now: Instant = Instant.now()): Boolean {
    val due = parseRuntimeInstant(reminder.dueAt) ?: return false
    return isLocallySchedulableReminder(reminder) && !due.isAfter(now) && due.isAfter(now.minus(Duration.ofDays(1)))
}
