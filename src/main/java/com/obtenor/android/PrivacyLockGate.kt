/*
 * Wraps the app in a privacy lock. The lifecycle owner's pause and resume events and the
 * screen-off broadcast are passed to the model, and the window flag is applied again whenever the
 * setting flips. While the lock is on and locked, an unlock screen replaces the app content.
 * Unlocking goes through PrivacyLockAuth.launch, which either reports success or failure through
 * callbacks or hands over an intent for the legacy launcher. The model's auto-prompt flag makes
 * each lock prompt by itself once.
 */
package com.obtenor.android

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Wraps the app below the legal gate: pausing, resuming and the screen going off feed the privacy
 * lock, the window's FLAG_SECURE follows the setting, and while locked only the unlock screen
 * shows (biometrics or the device credential through [PrivacyLockAuth], or sign out).
 */
@Composable
fun PrivacyLockGate(model: AvatarViewModel, tokens: AppThemeTokens, content: @Composable () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner disposes the old result and adds a fresh observer. The
    // returned object is the disposal Compose runs when the key changes or the gate leaves
    // composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) model.onPrivacyLockAppPaused()
            // Two separate checks, so each event triggers at most one model call and all other
            // events are ignored.
            if (event == Lifecycle.Event.ON_RESUME) model.onPrivacyLockAppResumed()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        PrivacyLockGateDisposable(lifecycleOwner, observer)
    }
    // The receiver is registered only while the lock is on; turning the lock off unregisters it.
    DisposableEffect(model.privacyLockEnabled) {
        // With the lock off nothing was registered, so the disposal is empty and unregisters
        // nothing.
        if (!model.privacyLockEnabled) return@DisposableEffect onDispose { }
        val receiver = ScreenOffReceiver(model)
        // The receiver is not exported, so other apps cannot send to it. The screen-off event is a
        // system broadcast and still arrives.
        ContextCompat.registerReceiver(context, receiver, IntentFilter(Intent.ACTION_SCREEN_OFF), ContextCompat.RECEIVER_NOT_EXPORTED)
        ScreenOffReceiverDisposable(context, receiver)
    }
    // Runs on first composition and again on every change of the setting. A context that is not
    // MainActivity skips the flag.
    LaunchedEffect(model.privacyLockEnabled) { (context as? MainActivity)?.applyPrivacyLockWindowFlag() }
    // While unlocked or with the lock off, the app content is composed and none of the unlock
    // state, launcher or auto prompt exists.
    if (!(model.privacyLockEnabled && model.privacyLocked)) {
        content()
        return
    }
    // verifying disables the button so a second prompt cannot start while one is open. status
    // holds the error line.
    val verifying = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    // Result of the legacy credential screen. Any result clears verifying, but only RESULT_OK
    // unlocks, so a cancel leaves the app locked.
    val legacy = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        verifying.value = false
        if (result.resultCode == Activity.RESULT_OK) model.onPrivacyLockVerified()
    }
    // launched is false when the context is not an Activity, because the short-circuit skips the
    // launch, or when PrivacyLockAuth.launch reports it could not start. Either way the button is
    // re-enabled and the message is shown.
    val verify = {
        val activity = context as? Activity
        verifying.value = true
        status.value = null
        val launched = activity != null && PrivacyLockAuth.launch(
            activity,
            onLegacyIntent = { legacy.launch(it) },
            onSuccess = { verifying.value = false; model.onPrivacyLockVerified() },
            onFailure = { verifying.value = false },
        )
        if (!launched) {
            verifying.value = false
            status.value = uiText("此设备没有可用的锁屏验证，可退出登录后重新登录。", "This device has no screen lock to verify with. You can sign out and sign in again.")
        }
    }
    // Prompts by itself once per lock; lockPrivacyNow clears the flag for the next lock.
    LaunchedEffect(Unit) {
        if (!model.privacyLockAutoPromptAttempted) {
            // Set before verify runs, so even a prompt that fails or never launches counts as the
            // one attempt. After that the user retries with the button.
            model.privacyLockAutoPromptAttempted = true
            verify()
        }
    }
    Surface(Modifier.fillMaxSize(), color = tokens.background) {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(uiText("隐私锁已开启", "Privacy lock is on"), color = tokens.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(uiText("验证身份后继续使用应用。", "Verify it's you to keep using the app."), color = tokens.muted)
            // Appears only after a failed launch and is cleared at the start of each verify.
            status.value?.let { Text(it, color = tokens.error) }
            Button(
                { verify() },
                enabled = !verifying.value,
                modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                colors = ButtonDefaults.buttonColors(tokens.inverse, tokens.inverseText),
            ) { PrivacyLockGateVerifyingLabel(verifying) }
            // Signing out needs no verification, which is the way out on a device without a screen
            // lock.
            TextButton({ model.logoutAccount() }) { PrivacyLockGateSignOutLabel(tokens.inverse) }
        }
    }
}
