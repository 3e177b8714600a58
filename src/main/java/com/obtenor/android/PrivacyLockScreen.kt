/*
 * Settings panel for the privacy lock. The toggle button runs PrivacyLockAuth and changes the
 * setting only after verification succeeds, either through the success callback or through an OK
 * result from the legacy screen. Whether the device has a verification method is read at first
 * composition and read again on every resume. The grace chips are live only while the lock is on.
 */
package com.obtenor.android

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * The privacy-lock settings: turning the lock on or off asks for the device's own verification
 * first, and the grace period says how long the app may stay in the background before it locks.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PrivacyLockScreen(model: AvatarViewModel, tokens: AppThemeTokens) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val verifying = remember { mutableStateOf(false) }
    // Read once when first remembered; the resume observer below keeps it current afterwards.
    val deviceReady = remember { mutableStateOf(PrivacyLockAuth.deviceHasVerification(context)) }
    // The legacy result has no captured target, so it flips whatever the setting is when the
    // result arrives. Only RESULT_OK changes it.
    val legacy = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        verifying.value = false
        if (result.resultCode == Activity.RESULT_OK) model.trySetPrivacyLockEnabled(!model.privacyLockEnabled)
    }
    // A screen lock set in the system settings shows up when the app comes back.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) deviceReady.value = PrivacyLockAuth.deviceHasVerification(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The disposal Compose runs when the owner changes or the screen leaves composition.
        PrivacyLockScreenDisposable(lifecycleOwner, observer)
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            uiText("开启后，应用离开前台超过宽限时间或屏幕关闭时会上锁，并禁止截屏。", "When on, the app locks after the grace period in the background or when the screen turns off, and blocks screenshots."),
            color = tokens.muted,
        )
        // Shown only while the device has no screen lock or biometrics.
        if (!deviceReady.value) Text(uiText("请先在系统设置中设置锁屏密码或生物识别。", "Set a screen lock or biometrics in the system settings first."), color = tokens.error)
        // Enabled when no prompt is open and either the device can verify or the lock is already
        // on, so turning it off stays possible. If launch then fails, nothing changes.
        Button(
            {
                // Captured before the prompt, so success applies the value the user asked for, not
                // a flip of later state.
                val target = !model.privacyLockEnabled
                verifying.value = true
                // A context that is not an Activity gives null, which counts as not launched.
                val launched = (context as? Activity)?.let {
                    PrivacyLockAuth.launch(
                        it,
                        onLegacyIntent = { intent -> legacy.launch(intent) },
                        onSuccess = { verifying.value = false; model.trySetPrivacyLockEnabled(target) },
                        onFailure = { verifying.value = false },
                    )
                } ?: false
                // Re-enables the button when no prompt opened. No callback will arrive in that
                // case.
                if (!launched) verifying.value = false
            },
            enabled = !verifying.value && (deviceReady.value || model.privacyLockEnabled),
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            colors = ButtonDefaults.buttonColors(tokens.inverse, tokens.inverseText),
        ) { PrivacyLockScreenToggleLabel(model.privacyLockEnabled, verifying) }
        Text(uiText("后台宽限时间", "Background grace period"), color = tokens.text)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Values are in seconds. A chip is selected only on an exact match, so a stored 45
            // selects none of them.
            listOf(0 to uiText("立即", "Now"), 30 to uiText("30 秒", "30 s"), 60 to uiText("1 分钟", "1 min"), 300 to uiText("5 分钟", "5 min")).forEach { (seconds, label) ->
                FilterChip(
                    selected = model.privacyLockGraceSeconds == seconds,
                    onClick = { model.trySetPrivacyLockGraceSeconds(seconds) },
                    label = { Text(label) },
                    enabled = model.privacyLockEnabled,
                )
            }
        }
    }
}
