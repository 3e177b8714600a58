/*
 * Reports whether a vendor minors-mode setting exists and is on, and pushes each reading to
 * onChanged. read() maps two secure settings to a state, and refresh() forwards that to the
 * callback. start() registers one main-thread observer on both settings, so any change re-runs
 * refresh(), then refreshes once; stop() unregisters it. The watching flag keeps repeated start()
 * calls from registering twice.
 */
package com.obtenor.android

import android.content.Context
import android.database.ContentObserver
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

class SystemMinorProtection(
    private val context: Context,
    private val onChanged: (SystemMinorProtectionState) -> Unit,
) {
    private var watching = false

    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            refresh()
        }
    }

    fun read(): SystemMinorProtectionState {
        val manufacturer = Build.MANUFACTURER.lowercase()
        // Devices from other manufacturers get Unknown without reading any setting; lowercasing
        // makes the check ignore case.
        if (manufacturer != "vivo" && manufacturer != "iqoo") return SystemMinorProtectionState.Unknown
        return try {
            // "minors_mode" tells whether the feature exists, "minors_mode_enabled" whether it is on.
            val supported = Settings.Secure.getInt(context.contentResolver, "minors_mode", -1)
            // A missing setting reads as -1 and, like any value other than 0 or 1, maps to
            // Unknown.
            when (supported) {
                0 -> SystemMinorProtectionState.Unsupported
                1 -> when (Settings.Secure.getInt(context.contentResolver, "minors_mode_enabled", -1)) {
                    1 -> SystemMinorProtectionState.Active
                    0 -> SystemMinorProtectionState.Inactive
                    else -> SystemMinorProtectionState.Unknown
                }
                else -> SystemMinorProtectionState.Unknown
            }
        } catch (_: SecurityException) {
            SystemMinorProtectionState.Unknown
        }
    }

    fun refresh() {
        onChanged(read())
    }

    fun start() {
        if (!watching) {
            try {
                context.contentResolver.registerContentObserver(Settings.Secure.getUriFor("minors_mode"), false, observer)
                context.contentResolver.registerContentObserver(Settings.Secure.getUriFor("minors_mode_enabled"), false, observer)
                watching = true
            } catch (_: SecurityException) {
                // If the second registration throws, this removes the first one, and watching
                // stays false.
                context.contentResolver.unregisterContentObserver(observer)
            }
        }
        // This runs even when already watching or when registration failed, so the caller always
        // gets a current state.
        refresh()
    }

    fun stop() {
        if (watching) {
            context.contentResolver.unregisterContentObserver(observer)
        }
        watching = false
    }
}
