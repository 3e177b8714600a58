/*
 * Receives a scheduled reminder broadcast and posts it as a notification unless minor protection
 * is on or notifications cannot be posted. It ensures the channel exists and records delivery
 * first, then builds a notification whose tap opens the app on the home tab with the record's id
 * and title.
 */
package com.obtenor.android

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (MinorProtectionStore.isEnabled(context)) return
        if (!canPostNotifications(context)) return
        createReminderChannel(context)
        recordReminderNotificationDelivered(context, intent)
        val title = intent.getStringExtra("title") ?: uiText("小伴提醒", "Banivia reminder")
        val note = intent.getStringExtra("note").orEmpty()
        // An app without a launcher entry still opens MainActivity directly.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(context, MainActivity::class.java)
        launchIntent
            .putExtra("from_reminder_notification", true)
            .putExtra("record_id", intent.getStringExtra("record_id"))
            .putExtra("title", title)
            .putExtra("target_tab", "home")
        // The request code follows the record, so each reminder's tap keeps its own extras.
        val pendingIntent = PendingIntent.getActivity(
            context,
            (intent.getStringExtra("record_id") ?: title).hashCode(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = buildReminderNotification(context, title, note, pendingIntent)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The same record-id-or-title key as the request code is used, so a later delivery for one
        // record replaces its earlier notification instead of stacking.
        manager.notify((intent.getStringExtra("record_id") ?: title).hashCode(), notification)
    }
}
