/*
 * Receives the platform speech recognizer's callbacks and turns them into voice status text, a
 * sent transcript or an error report. Progress callbacks overwrite the model's voice status, and
 * results clear both shared flags before sending the first recognized string. On client, server or
 * audio errors it first tries a fallback speech activity while the launched flag is false. Any
 * other outcome maps the error code to a bilingual message passed to the report callback.
 */
package com.obtenor.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

internal class ChatPageVoiceListener(
    private val model: AvatarViewModel,
    private val context: Context,
    private val reportVoiceUnavailable: (String) -> Unit,
    private val directSpeechActive: MutableState<Boolean>,
    private val speechFallbackLaunched: MutableState<Boolean>,
    private val speechLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {
        model.voiceStatus = uiText("请开始说话。", "Start speaking.")
    }

    override fun onBeginningOfSpeech() {
        model.voiceStatus = uiText("正在听取语音。", "Listening.")
    }

    override fun onRmsChanged(rmsdB: Float) = Unit

    override fun onBufferReceived(buffer: ByteArray?) = Unit

    override fun onEndOfSpeech() {
        model.voiceStatus = uiText("正在识别语音。", "Recognizing speech.")
    }

    override fun onError(error: Int) {
        // The direct recognizer has stopped whatever follows, so this flag is cleared before any
        // fallback or report.
        directSpeechActive.value = false
        // The fallback is tried only for these three codes and only while no fallback has been
        // launched yet.
        if (!speechFallbackLaunched.value && error in setOf(
                SpeechRecognizer.ERROR_CLIENT,
                SpeechRecognizer.ERROR_SERVER,
                SpeechRecognizer.ERROR_AUDIO
            )
        ) {
            val fallbackIntent = buildSpeechRecognitionIntent(context)
            // A true return means the activity took over, so no error message is reported; false
            // falls through to the message below.
            if (launchFallbackSpeechActivity(model, context, speechLauncher, directSpeechActive, speechFallbackLaunched, fallbackIntent)) {
                return
            }
        }
        // An audio error reaches this point only when the fallback was skipped or did not launch.
        val message = when (error) {
            SpeechRecognizer.ERROR_NETWORK,
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> uiText(
                "语音识别网络连接失败，请检查网络后重试。",
                "Speech recognition could not reach the network. Check the connection and try again."
            )
            SpeechRecognizer.ERROR_AUDIO -> uiText(
                "无法读取麦克风音频，请关闭其他录音应用后重试。",
                "Microphone audio is unavailable. Close other recording apps and try again."
            )
            SpeechRecognizer.ERROR_NO_MATCH,
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> uiText(
                "没有识别到可用语音，请再试一次。",
                "No usable speech was recognized. Try again."
            )
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> uiText(
                "语音识别服务正忙，请稍后再试。",
                "Speech recognition is busy. Try again in a moment."
            )
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> uiText(
                "麦克风权限不可用，请在系统设置中允许麦克风。",
                "Microphone permission is unavailable. Allow it in system settings."
            )
            else -> uiText(
                "语音识别未能启动，请稍后重试或检查系统语音输入设置。",
                "Speech recognition could not start. Try again or check the system voice input settings."
            )
        }
        reportVoiceUnavailable(message)
    }

    override fun onResults(results: Bundle?) {
        directSpeechActive.value = false
        // Clearing the launched flag lets a later client, server or audio error try the fallback
        // activity again.
        speechFallbackLaunched.value = false
        // A missing bundle, a missing list or an empty list all yield an empty transcript, which
        // is still passed to the model.
        val transcript = results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            .orEmpty()
        model.sendVoiceTranscript(transcript)
    }

    override fun onPartialResults(partialResults: Bundle?) = Unit

    override fun onEvent(eventType: Int, params: Bundle?) = Unit
}
