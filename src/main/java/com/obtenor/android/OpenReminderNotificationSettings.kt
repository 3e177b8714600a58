package com.obtenor.android

import android.content.Context
import android.content.Intent
import android.provider.Settings

/**
 * Opens the system page of this app's notification settings, where banners can be allowed.
 */
fun openReminderNotificationSettings(context: Context) {
    context.startActivity(
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}
