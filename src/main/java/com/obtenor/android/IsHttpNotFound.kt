package com.obtenor.android

/**
 * True when this failure, or any cause behind it, is an HTTP 404 from the runtime.
 */
fun isHttpNotFound(error: Throwable): Boolean =
    generateSequence(error) { it.cause }.any { it is RuntimeHttpException && it.statusCode == 404 }
