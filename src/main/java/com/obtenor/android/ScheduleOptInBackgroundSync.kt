package com.obtenor.android

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Starts, or keeps, the opt-in background sync: ReminderBackgroundSyncWorker about every 6 hours
 * while the device is online.
 */
fun scheduleOptInBackgroundSync(context: Context) {
    val request = PeriodicWorkRequestBuilder<ReminderBackgroundSyncWorker>(6, TimeUnit.HOURS)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .build()
    WorkManager.getInstance(context)
        .enqueueUniquePeriodicWork("avatar-background-sync-opt-in", ExistingPeriodicWorkPolicy.KEEP, request)
}
