/*
 * Immutable value pairing an id with a label and a message string.
 */
package com.obtenor.android

internal data class ChatWelcomePrompt(
    val id: String,
    val label: String,
    val message: String,
)
