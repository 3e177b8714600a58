package com.obtenor.android

/**
 * The one notification channel that reminders, goal check-ins and proactive events post to.
 */
internal const val REMINDER_CHANNEL_ID = "avatar_reminders"
