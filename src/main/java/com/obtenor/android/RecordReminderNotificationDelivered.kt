package com.obtenor.android

import android.content.Context
import android.content.Intent
import java.time.Instant
import java.time.ZoneId

/**
 * Notes the reminder the alarm just delivered, for the verification shown in settings. The
 * intent carries the "title", "record_id", "scheduled_at" and "trigger_at" extras the alarm was
 * scheduled with; the record holds that reminder alone, not yet clicked.
 */
fun recordReminderNotificationDelivered(context: Context, intent: Intent) {
    context.getSharedPreferences("avatar_code_android", Context.MODE_PRIVATE).edit()
        .putString("reminder_verify_title", intent.getStringExtra("title"))
        .putString("reminder_verify_record_id", intent.getStringExtra("record_id"))
        .putString("reminder_verify_scheduled_at", intent.getStringExtra("scheduled_at"))
        .putString("reminder_verify_trigger_at", intent.getStringExtra("trigger_at"))
        .remove("reminder_verify_clicked_at")
        .putString("reminder_verify_delivered_at", Instant.now().toString())
        .putString("reminder_verify_time_zone", ZoneId.systemDefault().id)
        .apply()
}
