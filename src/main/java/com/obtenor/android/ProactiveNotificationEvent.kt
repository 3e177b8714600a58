package com.obtenor.android

/**
 * Carries one notification event; the notification title and body default to the title and note.
 */
data class ProactiveNotificationEvent(
    val id: String,
    val kind: String,
    val title: String,
    val note: String,
    val notificationAllowed: Boolean = true,
    val notificationTitle: String = title,
    val notificationBody: String = note,
    val reason: String? = null,
)
