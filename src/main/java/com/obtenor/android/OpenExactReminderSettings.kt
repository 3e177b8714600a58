package com.obtenor.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Opens the system page where this app may be allowed exact alarms (Android 12 and later); earlier
 * versions need no grant and fall back to the notification settings.
 */
fun openExactReminderSettings(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return openReminderNotificationSettings(context)
    context.startActivity(
        Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}
