package com.obtenor.android

import android.content.Context
import android.content.Intent

/**
 * The intent a proactive notification opens: the app's launch activity with the same extras
 * ReminderNotificationReceiver adds, so a tap is recorded by recordReminderNotificationClick.
 */
internal fun reminderLaunchIntent(context: Context, recordId: String?, title: String): Intent =
    (context.packageManager.getLaunchIntentForPackage(context.packageName)
        ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName))
        .putExtra("from_reminder_notification", true)
        .putExtra("record_id", recordId)
        .putExtra("title", title)
        .putExtra("target_tab", "home")
