/*
 * The runtime server replacement's settings that tests and the start command choose: whether
 * conversation interactions are enabled, the release /android/releases/latest returns, how
 * /respond/stream behaves, and whether sent verification codes are printed (the start command
 * prints them; tests read RuntimeStub.outbox instead).
 */
package com.obtenor.stub

import org.json.JSONObject

data class StubConfig(
    /** /auth/access-policy: conversation_interactions_enabled. */
    val conversationInteractionsEnabled: Boolean = false,
    /** The release /android/releases/latest returns; null answers 404 (no release). */
    val latestRelease: JSONObject? = null,
    /** Delay between server-sent events of /respond/stream. */
    val streamGapMs: Long = 0,
    /** When false, /respond/stream answers 404, as a server without streaming does. */
    val streamEndpointAvailable: Boolean = true,
    /** Print every outbox message to stdout (the start command sets this). */
    val printOutbox: Boolean = false,
)
