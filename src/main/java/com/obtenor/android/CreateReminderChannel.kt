package com.obtenor.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/**
 * High importance lets reminders show as heads-up banners. Creating an existing channel again
 * only updates its name and description, so every caller may call this before posting.
 */
fun createReminderChannel(context: Context) {
    val channel = NotificationChannel(
        REMINDER_CHANNEL_ID,
        uiText("提醒", "Reminders"),
        NotificationManager.IMPORTANCE_HIGH,
    ).apply {
        description = uiText("小伴的提醒与目标跟进。", "Reminders and goal follow-ups from your companion.")
    }
    context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
}
