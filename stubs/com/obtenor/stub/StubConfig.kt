/*
 * The runtime server replacement's settings: what /auth/access-policy and /health report, the
 * guest reply quota, the invite codes that registration accepts, the clock every timestamp and
 * quota day is read from, and whether sent verification codes are printed (the start command
 * prints them; tests read RuntimeStub.outbox instead).
 */
package com.obtenor.stub

import java.time.Clock
import org.json.JSONObject

data class StubConfig(
    /** /auth/access-policy: conversation_interactions_enabled. */
    val conversationInteractionsEnabled: Boolean = false,
    /** /auth/access-policy: navigation_enabled; /respond only proposes navigation when true. */
    val navigationEnabled: Boolean = true,
    /** /auth/access-policy: public_release. */
    val publicRelease: Boolean = true,
    /** /auth/access-policy: guest_generation_allowed; /respond refuses guests when false. */
    val guestGenerationAllowed: Boolean = true,
    /** Replies a guest gets in total before /respond answers 429 guest_quota_exceeded. */
    val guestReplyLimit: Int = 10,
    /**
     * /auth/access-policy: phone_verification_required_for_generation; when true, /respond refuses
     * signed-in users without a verified phone (403 phone_verification_required_for_generation).
     */
    val phoneVerificationRequiredForGeneration: Boolean = false,
    /** Invite codes registration accepts, each once; null accepts any non-blank code once. */
    val inviteCodes: Set<String>? = null,
    /** Seconds before another code may be sent to the same target. */
    val codeResendSeconds: Int = 60,
    /** Seconds a sent code stays valid. */
    val codeTtlSeconds: Int = 300,
    /** The release /android/releases/latest returns; null answers 404 (no release). */
    val latestRelease: JSONObject? = null,
    /** Delay between server-sent events of /respond/stream. */
    val streamGapMs: Long = 0,
    /** When false, /respond/stream answers 404, as a server without streaming does. */
    val streamEndpointAvailable: Boolean = true,
    /** Print every outbox message to stdout (the start command sets this). */
    val printOutbox: Boolean = false,
    val clock: Clock = Clock.systemUTC(),
)
