package com.obtenor.android

/**
 * Text the runtime server sent, or [fallback] when it sent nothing but blanks.
 */
fun String.localizedRuntimeText(fallback: String): String = ifBlank { fallback }
