package com.obtenor.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

/**
 * Opens the system's speech activity when the direct recognizer failed. False when no activity
 * answers [intent], so the caller reports the failure instead.
 */
internal fun launchFallbackSpeechActivity(
    model: AvatarViewModel,
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    active: MutableState<Boolean>,
    fallbackLaunched: MutableState<Boolean>,
    intent: Intent,
): Boolean {
    if (intent.resolveActivity(context.packageManager) == null) return false
    return try {
        fallbackLaunched.value = true
        active.value = false
        model.voiceStatus = uiText("正在打开系统语音输入。", "Opening system voice input.")
        launcher.launch(intent)
        true
    } catch (_: ActivityNotFoundException) {
        fallbackLaunched.value = false
        false
    }
}
