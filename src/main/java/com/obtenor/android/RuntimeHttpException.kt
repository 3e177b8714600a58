/*
 * Failure carrying HTTP status and raw body, whose message readableHttpError builds from both.
 */
package com.obtenor.android

internal class RuntimeHttpException(
    val statusCode: Int,
    val responseText: String,
) : IllegalStateException(readableHttpError(statusCode, responseText))
