package com.obtenor.android

import android.Manifest
import android.app.Activity
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * The chat's microphone: asks for RECORD_AUDIO once, then listens with the system speech
 * recognizer and sends the transcript; when the recognizer fails, the system speech activity is
 * tried once instead. The recognizer is released when the chat page leaves.
 */
@Composable
internal fun ChatVoiceButton(model: AvatarViewModel, tokens: AppThemeTokens) {
    val context = LocalContext.current
    val recognizer = remember { mutableStateOf<SpeechRecognizer?>(null) }
    val directSpeechActive = remember { mutableStateOf(false) }
    val speechFallbackLaunched = remember { mutableStateOf(false) }
    val speechLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        speechFallbackLaunched.value = false
        val transcript = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull().orEmpty()
        if (result.resultCode == Activity.RESULT_OK) {
            model.sendVoiceTranscript(transcript)
        } else {
            model.onVoiceUnavailable(uiText("语音输入已取消。", "Voice input was cancelled."))
        }
    }
    val listen = {
        val speech = recognizer.value ?: SpeechRecognizer.createSpeechRecognizer(context).also {
            it.setRecognitionListener(
                ChatPageVoiceListener(model, context, model::onVoiceUnavailable, directSpeechActive, speechFallbackLaunched, speechLauncher)
            )
            recognizer.value = it
        }
        directSpeechActive.value = true
        speech.startListening(buildSpeechRecognitionIntent(context))
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        model.refreshVoicePermissionStatus()
        if (granted) {
            listen()
        } else {
            model.onVoiceUnavailable(uiText("需要麦克风权限才能语音输入。", "Voice input needs the microphone permission."))
        }
    }
    DisposableEffect(Unit) { ChatPageSpeechDispose(this, recognizer) }
    ChatIconButton(AppIcon.Mic, uiText("语音", "Voice"), tokens, enabled = !model.isSending && !directSpeechActive.value) {
        if (hasRecordAudioPermission(context)) {
            listen()
        } else {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}
