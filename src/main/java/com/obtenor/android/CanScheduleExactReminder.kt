package com.obtenor.android

import android.app.AlarmManager
import android.content.Context
import android.os.Build

/**
 * Before Android 12 exact alarms need no grant; later the user may withdraw it in settings.
 */
fun canScheduleExactReminder(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
    return context.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() == true
}
