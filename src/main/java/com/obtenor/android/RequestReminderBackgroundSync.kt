package com.obtenor.android

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

/**
 * Runs ReminderBackgroundSyncWorker once as soon as the device is online, replacing a run that is
 * still waiting.
 */
fun requestReminderBackgroundSync(context: Context) {
    val request = OneTimeWorkRequestBuilder<ReminderBackgroundSyncWorker>()
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .build()
    WorkManager.getInstance(context)
        .enqueueUniqueWork("avatar-reminder-background-sync-now", ExistingWorkPolicy.REPLACE, request)
}
