/*
 * Holds nullable text fields for one reminder notification's schedule, trigger, delivery and click
 * times, time zone and heads-up result.
 */
package com.obtenor.android

data class ReminderNotificationVerification(
    val title: String?,
    val recordId: String?,
    val scheduledAt: String?,
    val triggerAt: String?,
    val deliveredAt: String?,
    val clickedAt: String?,
    val timeZoneId: String?,
    val headsUpResult: String?
)
