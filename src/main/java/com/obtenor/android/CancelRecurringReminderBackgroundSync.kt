package com.obtenor.android

import android.content.Context
import androidx.work.WorkManager

/**
 * Cancels the periodic sync that older builds scheduled for everyone; the per-user opt-in work
 * ("avatar-background-sync-opt-in") replaces it and is left alone.
 */
fun cancelRecurringReminderBackgroundSync(context: Context) {
    WorkManager.getInstance(context).cancelUniqueWork("avatar-reminder-background-sync")
}
