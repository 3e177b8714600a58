/*
 * Immutable runtime status snapshot; only ok is required, and every other field is nullable, so
 * unreported values stay null.
 */
package com.obtenor.android

data class RuntimeHealth(
    val ok: Boolean,
    val docsRoot: String?,
    val personaVersion: String?,
    val policyVersion: String?,
    val responseMode: String?,
    val taskRouterVersion: String?,
    val voiceAvailable: Boolean?,
    val llmMode: String?,
    val llmModel: String?,
    val llmApiKeyConfigured: Boolean?,
)
