package com.obtenor.android

import android.content.Context
import android.content.Intent
import java.time.Instant

/**
 * Only an intent from a reminder notification (extra "from_reminder_notification") is recorded;
 * any other launch leaves the verification as it was.
 */
fun recordReminderNotificationClick(context: Context, intent: Intent?) {
    if (intent?.getBooleanExtra("from_reminder_notification", false) != true) return
    context.getSharedPreferences("avatar_code_android", Context.MODE_PRIVATE).edit()
        .putString("reminder_verify_title", intent.getStringExtra("title"))
        .putString("reminder_verify_record_id", intent.getStringExtra("record_id"))
        .putString("reminder_verify_clicked_at", Instant.now().toString())
        .apply()
}
