/*
 * An IllegalStateException for an unavailable respond stream that also records whether content was
 * already delivered.
 */
package com.obtenor.android

internal class RespondStreamUnavailableException(
    message: String,
    val deliveredContent: Boolean
) : IllegalStateException(message)
