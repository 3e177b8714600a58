/*
 * Wraps the app's HTTP calls to a runtime server in suspend functions that switch to the IO
 * dispatcher, send JSON through requestJson and map the JSON replies into typed results with
 * defaults for missing fields. All requests share one cancellation scheme: requestsAllowed and
 * cancellationGeneration are checked when a connection is opened, and cancelInFlight bumps the
 * generation and disconnects every connection still held in activeConnections. accessPolicy also
 * stores navigationEnabled as shared state on the instance.
 */
package com.obtenor.android

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * requestsAllowed is read on every connection check, so when it turns false, new requests fail
 * with CancellationException until it turns true again.
 */
internal class RuntimeClient(
    private val requestsAllowed: () -> Boolean = { true }
) {
    // Bumped by cancelInFlight so that a check given a generation captured earlier sees the
    // mismatch and rejects the request.
    @Volatile
    private var cancellationGeneration: Long = 0L
    private var navigationEnabled = false
    // Holds connections so cancelInFlight can disconnect requests still in progress from another
    // thread.
    private val activeConnections = ConcurrentHashMap.newKeySet<HttpURLConnection>()

    suspend fun namingPreferences(baseUrl: String, account: AccountIdentity): NamingPreferences =
        withContext(Dispatchers.IO) {
            // Uses shorter timeouts (4 s connect, 6 s read) than the defaults in the companion
            // object.
            parseNamingPreferences(
                requestJson(
                    "GET",
                    baseUrl,
                    "/me/naming-preferences",
                    body = null,
                    accessToken = account.accessToken,
                    connectTimeoutMs = 4_000,
                    readTimeoutMs = 6_000
                )
            )
        }

    suspend fun saveNamingPreferences(
        baseUrl: String,
        account: AccountIdentity,
        body: JSONObject
    ): NamingPreferences = withContext(Dispatchers.IO) {
        parseNamingPreferences(
            requestJson("PUT", baseUrl, "/me/naming-preferences", body, account.accessToken)
        )
    }

    suspend fun ensureFirstWelcome(
        baseUrl: String,
        account: AccountIdentity,
        sessionId: String,
        preferredName: String,
        english: Boolean
    ): String? = withContext(Dispatchers.IO) {
        // The language is sent as "en" when english is true and as "zh" otherwise; the result is
        // the reply's "message" field, or null.
        val body = JSONObject()
            .put("session_id", sessionId)
            .put("preferred_name", preferredName)
            .put("language", if (english) "en" else "zh")
        requestJson(
            "POST",
            baseUrl,
            scopedPath("/first-welcome", account),
            body,
            account.accessToken
        ).optStringOrNull("message")
    }

    private fun parseNamingPreferences(response: JSONObject): NamingPreferences {
        // With no "onboarding" object, an empty one is used, so the status becomes "pending", the
        // step 1 and eligible false.
        val onboarding = response.optJSONObject("onboarding") ?: JSONObject()
        // The step is clamped to 1..2, so a reply step of 0 becomes 1 and a step of 5 becomes 2.
        return NamingPreferences(
            preferredName = response.optString("preferred_name", ""),
            preferredNameLabel = response.optString("companion_name", "小伴"),
            version = response.optString("version", ""),
            onboardingStatus = onboarding.optString("status", "pending"),
            onboardingStep = onboarding.optInt("step", 1).coerceIn(1, 2),
            qualificationReportEligible = onboarding.optBoolean("eligible", false),
        )
    }

    suspend fun avatarCommerce(
        baseUrl: String,
        account: AccountIdentity,
        method: String,
        path: String,
        body: JSONObject?
    ): JSONObject = withContext(Dispatchers.IO) {
        try {
            requestJson(
                method,
                baseUrl,
                path,
                body,
                account.accessToken
            )
        } catch (error: RuntimeHttpException) {
            // If the error body is not JSON or has no "error" field, the message is "", and the
            // HTTP status code is kept for the caller.
            val message = runCatching {
                JSONObject(error.responseText).optString("error")
            }.getOrDefault("")
            throw AvatarCommerceException(message, error.statusCode)
        }
    }

    fun cancelInFlight() {
        // Raising the generation first makes checks that compare against an earlier captured
        // generation fail.
        cancellationGeneration += 1L
        // Disconnects a snapshot of the set and ignores failures, so one broken connection cannot
        // stop the others from being closed.
        val connections = activeConnections.toList()
        connections.forEach { connection ->
            runCatching { connection.disconnect() }
        }
        activeConnections.clear()
    }

    // With no argument, the generation compared is the current one, so only requestsAllowed
    // decides; callers that pass a generation captured earlier also fail after any cancelInFlight.
    private fun checkRequestAllowed(generation: Long = cancellationGeneration) {
        if (!requestsAllowed() || generation != cancellationGeneration) {
            throw CancellationException("未成年保护模式：普通服务已暂停")
        }
    }

    // Order matters: check, open, register, then check again, so that a rejected request never
    // leaves a registered connection behind.
    private fun trackedConnection(endpoint: String): HttpURLConnection {
        checkRequestAllowed()
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        activeConnections.add(connection)
        return try {
            // Catches a cancellation that landed before this request could be
            // registered for disconnection.
            checkRequestAllowed()
            connection
        } catch (error: Throwable) {
            // Unregisters before disconnecting so that cancelInFlight does not later handle a
            // connection that was already closed here.
            activeConnections.remove(connection)
            connection.disconnect()
            throw error
        }
    }

    internal fun requireAccountAccessToken(json: JSONObject): String {
        val auth = json.optJSONObject("auth")
        // The nested auth.access_token wins over the top-level one, and blank values are skipped
        // after trimming, so auth "  " with top-level "abc" gives "abc".
        return sequenceOf(
            auth?.optStringOrNull("access_token"),
            json.optStringOrNull("access_token")
        )
            .filterNotNull()
            .map { it.trim() }
            .firstOrNull { it.isNotBlank() }
            ?: throw IllegalStateException("account_access_token_missing")
    }

    internal fun verificationResendSeconds(json: JSONObject): Int =
        json.optInt("resend_after_seconds", 0).takeIf { it > 0 } ?: 60

    suspend fun health(baseUrl: String): RuntimeHealth = withContext(Dispatchers.IO) {
        val json = requestJson("GET", baseUrl, "/health")
        val voice = json.optJSONObject("voice")
        val llm = json.optJSONObject("llm")
        RuntimeHealth(
            ok = json.optBoolean("ok", false),
            docsRoot = json.optStringOrNull("docsRoot"),
            personaVersion = json.optStringOrNull("personaVersion"),
            policyVersion = json.optStringOrNull("policyVersion"),
            responseMode = json.optStringOrNull("responseMode"),
            taskRouterVersion = json.optStringOrNull("taskRouterVersion"),
            voiceAvailable = voice?.optBoolean("available"),
            llmMode = llm?.optStringOrNull("mode") ?: json.optStringOrNull("responseMode"),
            llmModel = llm?.optStringOrNull("model"),
            apiKeyConfigured = llm?.takeIf { it.has("apiKeyConfigured") }?.optBoolean("apiKeyConfigured")
        )
    }

    suspend fun accessPolicy(baseUrl: String): RuntimeAccessPolicy = withContext(Dispatchers.IO) {
        val json = requestJson("GET", baseUrl, "/auth/access-policy")
        // Also saved on the instance, so the last fetched policy remains available after this call
        // returns.
        navigationEnabled = json.optBoolean("navigation_enabled", false)
        RuntimeAccessPolicy(
            conversationInteractionsEnabled = json.optBoolean("conversation_interactions_enabled", false),
            navigationEnabled = navigationEnabled,
            publicRelease = json.optBoolean("public_release", true),
            guestGenerationAllowed = json.optBoolean("guest_generation_allowed", false),
            phoneVerificationRequiredForGeneration = json.optBoolean("phone_verification_required_for_generation", true)
        )
    }

    suspend fun companionState(baseUrl: String, account: AccountIdentity): CompanionState = withContext(Dispatchers.IO) {
        val json = requestJson("GET", baseUrl, scopedPath("/companion-state", account), accessToken = account.accessToken)
        val currentGoal = json.optJSONObject("current_goal")
        val compliance = json.optJSONObject("compliance")
        CompanionState(
            ok = json.optBoolean("ok", false),
            runtimeOnline = json.optBoolean("runtime_online", false),
            personaVersion = json.optStringOrNull("persona_version") ?: json.optStringOrNull("personaVersion"),
            activeGoal = currentGoal?.optStringOrNull("title") ?: currentGoal?.optStringOrNull("name"),
            activeGoalNextStep = currentGoal?.optStringOrNull("next_step") ?: currentGoal?.optStringOrNull("nextStep"),
            pendingRemindersCount = json.optInt("pending_reminders_count", 0),
            pendingMemoryReviewsCount = json.optInt("pending_memory_reviews_count", 0),
            suggestedAction = optSuggestedActionTitle(json),
            attentionLevel = json.optStringOrNull("attention_level"),
            proactivePaused = json.optBoolean("proactive_paused", false),
            aiIdentityDisclosureRequired = compliance?.optBoolean("ai_identity_disclosure_required", true) ?: true,
            memoryControlAvailable = compliance?.optBoolean("memory_control_available", false) ?: false,
            minorMode = compliance?.optStringOrNull("minor_mode"),
            warnings = json.optJSONArray("warnings").toStringValues(),
            comprehensionProgress = json.optJSONObject("comprehension_progress")?.toComprehensionProgress()
        )
    }

    private companion object {
        /**
         * Defaults in milliseconds: 8 s to connect and 25 s to read.
         */
        const val DEFAULT_CONNECT_TIMEOUT_MS = 8_000
        const val DEFAULT_READ_TIMEOUT_MS = 25_000
        const val INTEREST_CARD_READ_TIMEOUT_MS = 120_000
        const val RESPOND_READ_TIMEOUT_MS = 90_000
    }
}
