package com.obtenor.android

import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent

/**
 * The speech request shared by the direct recognizer and the fallback activity: free-form speech
 * in the app's language, final results only.
 */
internal fun buildSpeechRecognitionIntent(context: Context): Intent =
    Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, uiText("zh-CN", "en-US"))
        .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
        .putExtra(RecognizerIntent.EXTRA_PROMPT, uiText("请说话", "Speak now"))
