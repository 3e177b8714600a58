/*
 * Builds the reminder verification from the keys that the delivered and click recorders write to
 * the "avatar_code_android" preferences. A missing key reads as null.
 */
package com.obtenor.android

import android.content.Context

/**
 * Null until a reminder was first scheduled, delivered or clicked; the times stay as recorded.
 */
fun readReminderNotificationVerification(context: Context): ReminderNotificationVerification? {
    val prefs = context.getSharedPreferences("avatar_code_android", Context.MODE_PRIVATE)
    val verification = ReminderNotificationVerification(
        title = prefs.getString("reminder_verify_title", null),
        recordId = prefs.getString("reminder_verify_record_id", null),
        scheduledAt = prefs.getString("reminder_verify_scheduled_at", null),
        triggerAt = prefs.getString("reminder_verify_trigger_at", null),
        deliveredAt = prefs.getString("reminder_verify_delivered_at", null),
        clickedAt = prefs.getString("reminder_verify_clicked_at", null),
        timeZoneId = prefs.getString("reminder_verify_time_zone", null),
        headsUpResult = prefs.getString("reminder_verify_heads_up", null),
    )
    // A record holding only a title or a trigger time, with none of the three timestamps, still
    // gives null.
    return verification.takeIf { it.scheduledAt != null || it.deliveredAt != null || it.clickedAt != null }
}
