/*
 * Immutable value pairing a record id and summary with optional fields, two of which default to
 * null.
 */
package com.obtenor.android

data class PendingConfirmation(
    val recordId: String,
    val toolName: String?,
    val summary: String,
    val interactionId: String? = null,
    val expectedVersion: Int? = null,
)
