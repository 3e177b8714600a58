package com.obtenor.android

/**
 * True when this failure, or any cause behind it, is an HTTP 401 from the runtime.
 */
fun Throwable.isHttpUnauthorized(): Boolean =
    generateSequence(this) { it.cause }.any { it is RuntimeHttpException && it.statusCode == 401 }

/**
 * Same as the extension form, for call sites that pass the failure.
 */
@JvmName("isHttpUnauthorizedOf")
fun isHttpUnauthorized(error: Throwable): Boolean = error.isHttpUnauthorized()
