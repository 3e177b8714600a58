package com.obtenor.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Whether the camera scanner may still act: not closed, its screen at least started, the camera
 * permission still granted, and the scan it serves still current (read at call time).
 */
internal fun scannerAlive(
    alive: AtomicBoolean,
    lifecycleOwner: LifecycleOwner,
    context: Context,
    latestIsActive: State<() -> Boolean>,
): Boolean = alive.get() &&
    lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
    latestIsActive.value()
