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
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * requestsAllowed is read on every connection check, so when it turns false, new requests fail
 * with CancellationException until it turns true again.
 */
internal class RuntimeClient(
    // Told "METHOD /path" (no query) of each request that passes its checks. It comes first so
    // that a trailing lambda stays requestsAllowed.
    private val onRequest: (String) -> Unit = {},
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
            companionName = response.optString("companion_name", "小伴"),
            version = response.optString("version", ""),
            status = onboarding.optString("status", "pending"),
            step = onboarding.optInt("step", 1).coerceIn(1, 2),
            eligible = onboarding.optBoolean("eligible", false),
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
        activeConnections.removeAll(connections)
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
    private fun trackedConnection(endpoint: String, method: String): HttpURLConnection {
        checkRequestAllowed()
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        activeConnections.add(connection)
        return try {
            // Catches a cancellation that landed before this request could be
            // registered for disconnection.
            checkRequestAllowed()
            onRequest("$method ${connection.url.path}")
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
            llmApiKeyConfigured = llm?.takeIf { it.has("apiKeyConfigured") }?.optBoolean("apiKeyConfigured")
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
            currentGoalTitle = currentGoal?.optStringOrNull("title") ?: currentGoal?.optStringOrNull("name"),
            currentGoalNextStep = currentGoal?.optStringOrNull("next_step") ?: currentGoal?.optStringOrNull("nextStep"),
            pendingRemindersCount = json.optInt("pending_reminders_count", 0),
            pendingMemoryReviewsCount = json.optInt("pending_memory_reviews_count", 0),
            nextSuggestedAction = optSuggestedActionTitle(json),
            attentionLevel = json.optStringOrNull("attention_level"),
            proactivePaused = json.optBoolean("proactive_paused", false),
            aiIdentityDisclosureRequired = compliance?.optBoolean("ai_identity_disclosure_required", true) ?: true,
            memoryControlAvailable = compliance?.optBoolean("memory_control_available", false) ?: false,
            minorMode = compliance?.optStringOrNull("minor_mode"),
            warnings = json.optJSONArray("warnings").toStringValues(),
            comprehensionProgress = json.optJSONObject("comprehension_progress")?.toComprehensionProgress()
        )
    }

    /**
     * Posts an empty JSON object to the account-scoped touch path and returns the reply as is,
     * leaving parsing to the caller.
     */
    suspend fun touchDailyEngagement(
        baseUrl: String,
        account: AccountIdentity,
    ): JSONObject = withContext(Dispatchers.IO) {
        requestJson(
            "POST",
            baseUrl,
            scopedPath("/session/touch", account),
            JSONObject(),
            account.accessToken,
        )
    }

    /**
     * Makes three requests in a row. A failure of the summary or ledger request ends the call, but
     * a failed rules request only leaves rules null. Returns the mapped summary together with up
     * to the ledger's returned items.
     */
    suspend fun engagementSummary(
        baseUrl: String,
        account: AccountIdentity,
    ): Pair<EngagementSummaryUi, List<EngagementLedgerEntryUi>> = withContext(Dispatchers.IO) {
        val summary = requestJson(
            "GET",
            baseUrl,
            scopedPath("/engagement/summary", account),
            accessToken = account.accessToken,
        )
        val ledger = requestJson(
            "GET",
            baseUrl,
            scopedPath("/engagement/ledger", account) + "&limit=20",
            accessToken = account.accessToken,
        )
        // Any of these nested objects may be missing. A missing one gives null here, and every
        // field read from it falls back to the defaults used when summaryUi is built.
        val points = summary.optJSONObject("points")
        val daily = summary.optJSONObject("daily")
        val weekly = summary.optJSONObject("weekly")
        val streak = summary.optJSONObject("streak")
        val dailyLogin = summary.optJSONObject("daily_login")
        // Rules are optional; a failed fetch leaves them null.
        val fetchedRules = try {
            EngagementRulesUi.parse(
                requestJson(
                    "GET",
                    baseUrl,
                    "/engagement/rules",
                    accessToken = account.accessToken,
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        val entries = mutableListOf<EngagementLedgerEntryUi>()
        val itemsArray = ledger.optJSONArray("items")
        itemsArray?.let {
            for (i in 0 until it.length()) {
                // Elements that are not objects are skipped rather than failing the whole ledger.
                val item = it.optJSONObject(i) ?: continue
                entries.add(
                    EngagementLedgerEntryUi(
                        eventType = optStringOrNull(item, "event_type") ?: continue,
                        direction = optStringOrNull(item, "direction") ?: "credit",
                        points = item.optInt("points", 0),
                        createdAt = optStringOrNull(item, "created_at").orEmpty(),
                    )
                )
            }
        }
        // Defaults come at two levels: optInt's default covers a missing key inside a present
        // object, and the elvis covers a missing object. For example, {"daily":{"earned":3}} gives
        // dailyEarned 3 and dailyLimit 10, and with no "weekly" at all weeklyLimit is 60.
        val summaryUi = EngagementSummaryUi(
            balance = points?.optInt("balance", 0) ?: 0,
            expiringSoon = points?.optInt("expiring_soon", 0) ?: 0,
            nextExpiryAt = points?.let { optStringOrNull(it, "next_expiry_at") },
            dailyEarned = daily?.optInt("earned", 0) ?: 0,
            dailyLimit = daily?.optInt("limit", 10) ?: 10,
            weeklyEarned = weekly?.optInt("earned", 0) ?: 0,
            weeklyLimit = weekly?.optInt("limit", 60) ?: 60,
            currentDays = streak?.optInt("current_days", 0) ?: 0,
            weeklyProgress = streak?.optInt("weekly_progress", 0) ?: 0,
            weeklyTarget = streak?.optInt("weekly_target", 7) ?: 7,
            dailyLoginAwarded = dailyLogin?.optBoolean("awarded", false) ?: false,
            dailyLoginPoints = dailyLogin?.optInt("points", 2) ?: 2,
            rules = fetchedRules,
        )
        // toList hands back a read-only copy, so the caller never holds the mutable builder list.
        Pair(summaryUi, entries.toList())
    }

    /**
     * Builds the /respond request. The message goes under both user_message and text, and the turn
     * history goes both at the top level and inside context. memory_allowed is false only in guest
     * mode.
     */
    private fun buildRespondBody(
        message: String,
        deviceContext: DeviceContext,
        account: AccountIdentity,
        conversationSessionId: String,
        accountMode: AccountMode,
        guestState: GuestState?,
        androidDeviceId: String,
        turnHistory: JSONArray,
        clientRequestId: String,
        displayedInteraction: ConversationInteractionSnapshot? = null,
    ): JSONObject {
        // apply changes the object returned by toRuntimeJson, adding turn_history to it before it
        // is nested under context.
        val appContext = deviceContext.toRuntimeJson().apply {
            put("turn_history", turnHistory)
        }
        return JSONObject()
            .put("type", "golden")
            .put("user_message", message)
            .put("text", message)
            .put("session_id", conversationSessionId)
            .put("account_session_id", account.sessionId)
            .put("client_request_id", clientRequestId)
            .put("user_id", account.userId)
            .put("memory_scope", account.memoryScope)
            .put("account_mode", accountMode.key)
            .put("device_id", androidDeviceId)
            .put("memory_allowed", accountMode != AccountMode.Guest)
            .put("turn_history", turnHistory)
            .put("context", appContext)
            .put("navigation_capabilities", navigationCapabilities())
            .put("interaction_capabilities", JSONObject().put("version", 1))
            .apply {
                // Only reference the displayed interaction if it belongs to this session and is still actionable.
                val compatibleInteraction = displayedInteraction?.takeIf {
                    it.sessionId == conversationSessionId && !it.readOnly()
                }
                if (compatibleInteraction != null) {
                    put("interaction_id", compatibleInteraction.id)
                        .put("interaction_version", compatibleInteraction.version)
                }
                // Guest fields are sent only when the mode is Guest and a guest state exists. A
                // null display name is written as JSONObject.NULL, because org.json's put with a
                // plain null would remove the key instead of sending JSON null.
                if (accountMode == AccountMode.Guest && guestState != null) {
                    put("guest_id", guestState.guestId)
                        .put("guest_remaining_replies", guestState.remainingReplies)
                        .put(
                            "guest_profile",
                            JSONObject()
                                .put("display_name", guestState.displayName ?: JSONObject.NULL)
                                .put("display_name_locked", guestState.displayNameLocked),
                        )
                }
            }
    }

    /**
     * Maps the /respond reply into a RuntimeResponse. Optional fields become null, or empty lists
     * for the list fields, when absent. responseText gets a fallback message and correlationId
     * falls back to the client request id.
     */
    private fun parseRespondPayload(json: JSONObject, clientRequestId: String): RuntimeResponse {
        val execution = json.optJSONObject("execution")
        val taskRoute = json.optJSONObject("taskRoute")
        val executionResult = execution?.optJSONObject("result")
        val pendingConfirmationRecordId = executionResult?.let { optStringOrNull(it, "record_id") }
        // A pending confirmation exists only when requiresConfirmation is true and the execution
        // result carries a record_id.
        val pendingConfirmation = if (
            executionResult != null &&
            execution != null &&
            execution.optBoolean("requiresConfirmation") &&
            pendingConfirmationRecordId != null
        ) {
            val toolName = optStringOrNull(execution, "toolName")
            val summary = buildConfirmationSummary(execution, executionResult)
            val recordId = pendingConfirmationRecordId
            // interactionId falls back to the record id. version reads "version" and then
            // "expected_version", and a value of 0 or below becomes null. A present "version":0
            // wins over "expected_version":3, which still yields null.
            PendingConfirmation(
                recordId = recordId,
                toolName = toolName,
                summary = summary,
                interactionId = optStringOrNull(executionResult, "interaction_id") ?: recordId,
                expectedVersion = executionResult.optInt("version", executionResult.optInt("expected_version", 0))
                    .takeIf { it > 0 },
            )
        } else {
            null
        }
        val llm = json.optJSONObject("llm")
        val latency = json.optJSONObject("latency")
        val interactionEnvelope = json.conversationInteractionEnvelope()
        // A missing responseText yields a fallback message instead of an error.
        val responseText = optStringOrNull(json, "responseText")
            ?: uiText("Service returned an empty response.", "Service returned an empty response.")
        // Latency fields default to -1 and are then filtered, so a missing key and a negative
        // value both become null. For example, status_first_sent_ms of -5 becomes null.
        return RuntimeResponse(
            text = responseText,
            conversationInteraction = interactionEnvelope,
            navigationActions = json.optJSONArray("navigation_actions").toNavigationDestinations(),
            taskId = taskRoute?.let { optStringOrNull(it, "taskId") },
            confirmation = pendingConfirmation,
            requestId = optStringOrNull(json, "request_id") ?: clientRequestId,
            statusFirstMs = latency?.optLong("status_first_sent_ms", -1L)?.takeIf { it >= 0L },
            readableFirstMs = latency?.optLong("readable_first_sent_ms", -1L)?.takeIf { it >= 0L },
            completedMs = latency?.optLong("response_completed_ms", -1L)?.takeIf { it >= 0L },
            llmUsed = llm?.optBoolean("used"),
            llmReason = llm?.let { optStringOrNull(it, "reason") },
            llmModel = llm?.let { optStringOrNull(it, "model") ?: optStringOrNull(it, "configuredModel") },
            llmBaseUrl = llm?.let { optStringOrNull(it, "baseUrl") ?: optStringOrNull(it, "configuredBaseUrl") },
            llmConfiguredMode = llm?.let { optStringOrNull(it, "configuredMode") },
            llmApiKeyConfigured = llm?.takeIf { it.has("apiKeyConfigured") }?.optBoolean("apiKeyConfigured"),
            weatherCard = extractWeatherCardFromRuntimeResponse(json),
            responseSegments = json.optJSONArray("response_segments")
                ?.let { array ->
                    (0 until array.length()).mapNotNull { index ->
                        val item = array.optJSONObject(index) ?: return@mapNotNull null
                        // Text is trimmed and blank segments are dropped, but sourceIndex keeps
                        // the original array position. [{"text":" "},{"text":"Hi"}] yields one
                        // segment with sourceIndex 1.
                        RuntimeResponseSegment(
                            text = optStringOrNull(item, "text")?.trim().orEmpty(),
                            intent = optStringOrNull(item, "intent"),
                            kind = optStringOrNull(item, "kind"),
                            historyIndex = index,
                        ).takeIf { it.text.isNotBlank() }
                    }
                }
                .orEmpty(),
            slotRefs = toTurnSlotRefs(json.optJSONObject("slot_refs")),
            historyMessageIds = json.optJSONObject("conversation")
                ?.optJSONArray("saved_message_ids")
                ?.let { array -> (0 until array.length()).map { array.optString(it) } }
                .orEmpty(),
        )
    }

    /**
     * Each call gets a fresh random clientRequestId unless one is passed in. That id is sent in
     * the body and also used as the correlation-id fallback when parsing.
     */
    suspend fun respond(
        baseUrl: String,
        message: String,
        deviceContext: DeviceContext,
        account: AccountIdentity,
        conversationSessionId: String,
        accountMode: AccountMode,
        guestState: GuestState?,
        androidDeviceId: String,
        turnHistory: JSONArray = JSONArray(),
        clientRequestId: String = UUID.randomUUID().toString(),
        displayedInteraction: ConversationInteractionSnapshot? = null,
    ): RuntimeResponse = withContext(Dispatchers.IO) {
        // The check runs before the body is built and again after the reply arrives, so it is
        // reapplied after a wait of up to 90 seconds and before the payload is parsed.
        checkRequestAllowed()
        val body = buildRespondBody(
            message = message,
            deviceContext = deviceContext,
            account = account,
            conversationSessionId = conversationSessionId,
            accountMode = accountMode,
            guestState = guestState,
            androidDeviceId = androidDeviceId,
            turnHistory = turnHistory,
            clientRequestId = clientRequestId,
            displayedInteraction = displayedInteraction,
        )

        val json = requestJson(
            method = "POST",
            baseUrl = baseUrl,
            path = "/respond",
            body = body,
            accessToken = account.accessToken,
            readTimeoutMs = 90_000,
        )
        checkRequestAllowed()
        parseRespondPayload(json, clientRequestId)
    }

    // Posts the request to the streaming endpoint, dispatches server-sent events as they arrive
    // and returns the response built from the final "done" event.
    suspend fun respondStream(
        baseUrl: String,
        message: String,
        deviceContext: DeviceContext,
        account: AccountIdentity,
        conversationSessionId: String,
        accountMode: AccountMode,
        guestState: GuestState?,
        androidDeviceId: String,
        turnHistory: JSONArray,
        clientRequestId: String,
        onStatusText: (String) -> Unit,
        onDeltaText: (String) -> Unit,
        displayedInteraction: ConversationInteractionSnapshot? = null
    ): RuntimeResponse = withContext(Dispatchers.IO) {
        val body = buildRespondBody(
            message,
            deviceContext,
            account,
            conversationSessionId,
            accountMode,
            guestState,
            androidDeviceId,
            turnHistory,
            clientRequestId,
            displayedInteraction
        )
        // Captured once, so every later check compares against this request's starting value even
        // if the field changes mid-stream.
        val generationAtStart = cancellationGeneration
        checkRequestAllowed(generationAtStart)
        val connection = trackedConnection("${normalizeBaseUrl(baseUrl)}/respond/stream", "POST")
        try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 8_000
                readTimeout = 90_000
                setRequestProperty("Accept", "text/event-stream")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The Authorization header is sent only when the token is non-blank.
                account.accessToken.takeIf { it.isNotBlank() }?.let { token ->
                    setRequestProperty("Authorization", "Bearer $token")
                }
                doOutput = true
            }
            checkRequestAllowed(generationAtStart)
            connection.outputStream.use { output ->
                output.write(body.toString().toByteArray(Charsets.UTF_8))
            }
            checkRequestAllowed(generationAtStart)
            val responseCode = connection.responseCode
            // Any status outside 200..299, such as 404 or 500, becomes a RuntimeHttpException
            // carrying the body from errorStream, or from inputStream if that is null, or empty
            // text.
            if (responseCode !in 200..299) {
                val responseText = (connection.errorStream ?: runCatching { connection.inputStream }.getOrNull())
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
                throw RuntimeHttpException(
                    connection.responseCode,
                    responseText
                )
            }

            val currentEventLines = ArrayList<String>()
            var currentEventType = "message"
            var visibleContentStarted = false
            var donePayload: JSONObject? = null

            // With no buffered data lines it returns before resetting the type, so a lone "event:"
            // line followed by a blank line carries its type over to the next data.
            fun dispatchEvent() {
                checkRequestAllowed(generationAtStart)
                if (currentEventLines.isEmpty()) {
                    return
                }
                val payloadText = currentEventLines.joinToString("\n")
                // Unparsable data becomes an empty JSONObject, so the field lookups below yield
                // nothing instead of throwing.
                val eventPayload = runCatching { JSONObject(payloadText) }.getOrElse { JSONObject() }
                currentEventLines.clear()
                // A "status" event uses "text" and falls back to "stage"; blank values never reach
                // the callback.
                when (currentEventType) {
                    "status" -> (optStringOrNull(eventPayload, "text") ?: optStringOrNull(eventPayload, "stage"))
                        ?.takeIf { it.isNotBlank() }
                        ?.let(onStatusText)
                    "delta" -> {
                        // Set even when the delta text is blank, so a later error reports that
                        // visible output had begun.
                        visibleContentStarted = true
                        optStringOrNull(eventPayload, "text")?.takeIf { it.isNotBlank() }?.let(onDeltaText)
                    }
                    "segment" -> visibleContentStarted = true
                    "done" -> {
                        visibleContentStarted = true
                        donePayload = eventPayload
                    }
                    "error" -> {
                        // The error code falls back from "message" to "error" to a fixed default.
                        val errorCode = optStringOrNull(eventPayload, "message")
                            ?: optStringOrNull(eventPayload, "error")
                            ?: "respond_stream_failed"
                        throw RespondStreamUnavailableException(
                            errorCode,
                            visibleContentStarted,
                        )
                    }
                }
                currentEventType = "message"
            }

            // A blank line ends an event, "event:" sets its type, "data:" appends a payload line,
            // and any other line is ignored.
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                while (true) {
                    val line = reader.readLine() ?: break
                    when {
                        line.isEmpty() -> dispatchEvent()
                        line.startsWith("event:") -> {
                            currentEventType = line.removePrefix("event:").trim().ifBlank { "message" }
                        }
                        line.startsWith("data:") -> {
                            currentEventLines.add(line.removePrefix("data:").trimStart())
                        }
                    }
                }
            }
            // Flushes an event left over when the stream ends without a trailing blank line.
            dispatchEvent()

            // A stream that closes without a "done" event is reported as unavailable, along with
            // whether content was already shown.
            val finalPayload = donePayload
                ?: throw RespondStreamUnavailableException(
                    "respond_stream_missing_done",
                    visibleContentStarted,
                )
            checkRequestAllowed(generationAtStart)
            return@withContext parseRespondPayload(
                json = finalPayload.flattenedStreamMetadata(),
                clientRequestId = clientRequestId,
            )
        } finally {
            // Runs on success, HTTP error or cancellation, so no connection stays tracked or open.
            activeConnections.remove(connection)
            connection.disconnect()
        }
    }

    // Tries the streaming endpoint first and falls back to the plain respond call when the stream
    // is unavailable before any content was delivered, or the server lacks the stream endpoint.
    suspend fun respondWithStreamFallback(
        baseUrl: String,
        message: String,
        deviceContext: DeviceContext,
        account: AccountIdentity,
        conversationSessionId: String,
        accountMode: AccountMode,
        guestState: GuestState?,
        androidDeviceId: String,
        turnHistory: JSONArray,
        clientRequestId: String,
        onStatusText: (String) -> Unit,
        onDeltaText: (String) -> Unit,
        displayedInteraction: ConversationInteractionSnapshot?,
    ): RuntimeResponse {
        // Only the streaming attempt receives onStatusText and onDeltaText. The fallback call gets
        // neither callback, so a turn answered by respond produces no incremental status or delta
        // text.
        try {
            return respondStream(
                baseUrl = baseUrl,
                message = message,
                deviceContext = deviceContext,
                account = account,
                conversationSessionId = conversationSessionId,
                accountMode = accountMode,
                guestState = guestState,
                androidDeviceId = androidDeviceId,
                turnHistory = turnHistory,
                clientRequestId = clientRequestId,
                onStatusText = onStatusText,
                onDeltaText = onDeltaText,
                displayedInteraction = displayedInteraction,
            )
        } catch (error: Throwable) {
            // Cancellation is rethrown before anything else. Otherwise a cancelled coroutine would
            // fall into the fallback branch and start a second request.
            if (error is CancellationException) {
                throw error
            }
            // This runs on every non-cancellation failure, before the fallback is chosen. Whatever
            // it enforces therefore also applies to errors that end up being rethrown.
            checkRequestAllowed()
            when (error) {
                is RespondStreamUnavailableException -> {
                    // If the exception's deliveredContent flag is set, the error is rethrown
                    // rather than repeating the turn. The caller has then already received stream
                    // output through the callbacks.
                    if (error.deliveredContent) {
                        throw error
                    }
                }
                is RuntimeHttpException -> {
                    // Only 404, 405 and 501 count as a server without the stream endpoint. For
                    // example, a 500 is rethrown, while a 404 falls through to respond.
                    if (error.statusCode != 404 && error.statusCode != 405 && error.statusCode != 501) {
                        throw error
                    }
                }
                else -> throw error
            }
            // The fallback reuses the same clientRequestId, so both attempts carry one request id.
            return respond(
                baseUrl = baseUrl,
                message = message,
                deviceContext = deviceContext,
                account = account,
                conversationSessionId = conversationSessionId,
                accountMode = accountMode,
                guestState = guestState,
                androidDeviceId = androidDeviceId,
                turnHistory = turnHistory,
                clientRequestId = clientRequestId,
                displayedInteraction = displayedInteraction,
            )
        }
    }

    // Copies the nested "metadata" entries, then the top-level fields (which override them).
    private fun JSONObject.flattenedStreamMetadata(): JSONObject {
        // Later puts overwrite earlier ones. For example, {"metadata":{"a":1,"b":2},"b":3}
        // flattens to {"a":1,"b":3}.
        val flattened = JSONObject()
        optJSONObject("metadata")?.let { metadata ->
            val keys = metadata.keys()
            // The safe call makes a null iterator behave like an empty metadata object.
            while (keys?.hasNext() == true) {
                val key = keys.next()
                flattened.put(key, metadata.opt(key))
            }
        }
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // The "metadata" key itself is skipped, so the nested object is not copied into the
            // flattened result beside its own entries.
            if (key != "metadata") {
                flattened.put(key, opt(key))
            }
        }
        return flattened
    }

    suspend fun testLlmConnection(
        baseUrl: String,
        account: AccountIdentity,
        accountMode: AccountMode,
        guestState: GuestState?,
        androidDeviceId: String,
        responseMode: String,
        llmBaseUrl: String,
        llmModel: String,
        deviceContext: DeviceContext,
    ): RuntimeResponse {
        return withContext(Dispatchers.IO) {
            // This fixed probe prompt asks the model to reply only OK. It is sent as both user_message and
            // text.
            val prompt = "请只回复 OK，用于测试大模型连接。"
            // Memory review and conversation writes are disabled both at top level and inside context, so
            // the probe should leave no stored turn.
            val payload = JSONObject()
                .put("type", "golden")
                .put("task", "companion_chat")
                .put("user_message", prompt)
                .put("text", prompt)
                .put("session_id", account.sessionId)
                .put("account_session_id", account.sessionId)
                .put("user_id", account.userId)
                .put("memory_scope", account.memoryScope)
                .put("account_mode", accountMode.key)
                .put("device_id", androidDeviceId)
                .put("memory_allowed", accountMode != AccountMode.Guest)
                .put("response_mode", responseMode)
                .put("llm_base_url", llmBaseUrl)
                .put("llm_model", llmModel)
                .put("memory_review_enabled", false)
                .put("conversation_write_enabled", false)
                .put("diagnostic_probe", "llm_connection")
                .put("turn_history", JSONArray())
                .put(
                    "context",
                    deviceContext.toRuntimeJson()
                        .put("diagnostic_probe", "llm_connection")
                        .put("memory_review_enabled", false)
                        .put("conversation_write_enabled", false)
                )
            // Guest fields are added only when the mode is Guest and a guest state exists. A null display
            // name is sent as explicit JSON null, so the key stays present.
            if (accountMode == AccountMode.Guest && guestState != null) {
                payload
                    .put("guest_id", guestState.guestId)
                    .put("guest_remaining_replies", guestState.remainingReplies)
                    .put(
                        "guest_profile",
                        JSONObject()
                            .put("display_name", guestState.displayName ?: JSONObject.NULL)
                            .put("display_name_locked", guestState.displayNameLocked)
                    )
            }

            val response = requestJson("POST", baseUrl, "/respond", payload, account.accessToken, readTimeoutMs = 90_000)
            val llm = response.optJSONObject("llm")
            // Model and base URL prefer the reported values and fall back to the configured ones. llmUsed
            // is null only when "llm" is absent. apiKeyConfigured stays null when its key is missing
            // instead of defaulting to false.
            RuntimeResponse(
                text = response.optStringOrNull("responseText")
                    ?: uiText("Service returned an empty response.", "Service returned an empty response."),
                taskId = response.optJSONObject("taskRoute")?.optStringOrNull("taskId"),
                confirmation = null,
                llmUsed = llm?.optBoolean("used"),
                llmReason = llm?.optStringOrNull("reason"),
                llmModel = llm?.optStringOrNull("model") ?: llm?.optStringOrNull("configuredModel"),
                llmBaseUrl = llm?.optStringOrNull("baseUrl") ?: llm?.optStringOrNull("configuredBaseUrl"),
                llmConfiguredMode = llm?.optStringOrNull("configuredMode"),
                llmApiKeyConfigured = llm?.takeIf { it.has("apiKeyConfigured") }?.optBoolean("apiKeyConfigured"),
                weatherCard = response.extractWeatherCardFromRuntimeResponse()
            )
        }
    }

    suspend fun submitFeedback(
        baseUrl: String,
        type: String,
        content: String,
        contact: String,
        allowFollowUp: Boolean,
        attachDiagnostics: Boolean,
        attachRecentContext: Boolean,
        diagnostics: JSONObject,
        recentContext: JSONArray,
        account: AccountIdentity,
        accountMode: AccountMode,
        androidDeviceId: String,
        clientSubmissionId: String,
    ): FeedbackSubmitResult {
        return withContext(Dispatchers.IO) {
            // Diagnostics and recent context are sent only when their attach flags are set, otherwise as
            // empty containers. A null contact or device id drops that key, since JSONObject.put with null
            // removes it.
            val payload = JSONObject()
                .put("type", type)
                .put("content", content)
                .put("contact", contact)
                .put("allow_follow_up", allowFollowUp)
                .put("attach_diagnostics", attachDiagnostics)
                .put("attach_recent_context", attachRecentContext)
                .put("diagnostics", if (attachDiagnostics) diagnostics else JSONObject())
                .put("recent_context", if (attachRecentContext) recentContext else JSONArray())
                .put("session_id", account.sessionId)
                .put("user_id", account.userId)
                .put("memory_scope", account.memoryScope)
                .put("account_mode", accountMode.key)
                .put("device_id", androidDeviceId)
                .put("client_submission_id", clientSubmissionId)

            val response = requestJson("POST", baseUrl, "/feedback", payload, account.accessToken)
            // A missing "ok" counts as failure. The server's "error" text, or "feedback_failed", becomes
            // the exception message.
            if (!response.optBoolean("ok", false)) {
                throw IllegalStateException(response.optStringOrNull("error") ?: "feedback_failed")
            }
            // feedback_id is required, and its absence throws even when ok is true.
            FeedbackSubmitResult(
                feedbackId = response.optStringOrNull("feedback_id") ?: throw IllegalStateException("feedback_id_missing"),
                createdAt = response.optStringOrNull("created_at"),
                screenshotUploadPath = response.optStringOrNull("screenshot_upload_path")
            )
        }
    }

    suspend fun uploadFeedbackScreenshot(
        baseUrl: String,
        feedbackId: String,
        mimeType: String,
        imageBase64: String,
        originalName: String,
        accessToken: String = "",
    ): Boolean {
        return withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("mime_type", mimeType)
                .put("image_base64", imageBase64)
                .put("original_name", originalName)
            // The body carries the whole image as base64, and the call waits up to 45 000 ms. A reply
            // without ok=true yields false.
            requestJson(
                method = "POST",
                baseUrl = baseUrl,
                path = "/feedback/${encode(feedbackId)}/screenshot",
                body = body,
                accessToken = accessToken,
                readTimeoutMs = 45_000,
            ).optBoolean("ok", false)
        }
    }

    suspend fun systemMessages(baseUrl: String, account: AccountIdentity): List<SystemMessageItem> = withContext(Dispatchers.IO) {
        // The path is scoped to the account by scopedPath, and the request is authorised with the
        // account's access token.
        val payload = requestJson("GET", baseUrl, scopedPath("/system-messages", account), accessToken = account.accessToken)
        // optJSONArray yields null when "items" is missing or not an array, so the converter is
        // called on a nullable value.
        payload.optJSONArray("items").toSystemMessageItems()
    }

    suspend fun actOnSystemMessage(baseUrl: String, account: AccountIdentity, messageId: String, action: String): Boolean {
        return withContext(Dispatchers.IO) {
            // Identity travels in the body here, not through a scoped path.
            val payload = JSONObject()
                .put("action", action)
                .put("user_id", account.userId)
                .put("memory_scope", account.memoryScope)
                .put("session_id", account.sessionId)

            val json = requestJson(
                "POST",
                baseUrl,
                "/system-messages/${encode(messageId)}/action",
                payload,
                account.accessToken
            )
            // A missing ok means false. No other response field is read.
            json.optBoolean("ok", false)
        }
    }

    suspend fun confirm(baseUrl: String, account: AccountIdentity, confirmation: PendingConfirmation): Boolean {
        return withContext(Dispatchers.IO) {
            val payload = JSONObject()
                .put("record_id", confirmation.recordId)
                .put("interaction_id", confirmation.interactionId ?: confirmation.recordId)
                .put("expected_version", confirmation.expectedVersion ?: JSONObject.NULL)
                .put("session_id", account.sessionId)
                .put("user_id", account.userId)
                .put("memory_scope", account.memoryScope)
            // Returns true only for ok=true. A missing ok counts as false.
            requestJson("POST", baseUrl, "/confirm", payload, accessToken = account.accessToken).optBoolean("ok", false)
        }
    }

    suspend fun reminders(baseUrl: String, account: AccountIdentity): List<ReminderItem> = withContext(Dispatchers.IO) {
        // This has the same shape as systemMessages: a scoped GET whose "items" array is converted
        // into typed entries.
        val payload = requestJson("GET", baseUrl, scopedPath("/reminders", account), accessToken = account.accessToken)
        payload.optJSONArray("items").toReminderItems()
    }

    suspend fun goals(baseUrl: String, account: AccountIdentity): List<GoalItem> = withContext(Dispatchers.IO) {
        val payload = requestJson("GET", baseUrl, scopedPath("/goals", account), accessToken = account.accessToken)
        payload.optJSONArray("items").toGoalItems()
    }

    /**
     * nextStep is optional and defaults to null. Returns the saved GoalItem rather than a flag, or
     * null when the response has no "record" object, so a missing record counts as not saved.
     */
    suspend fun saveGoal(baseUrl: String, account: AccountIdentity, title: String, nextStep: String? = null): GoalItem? {
        return withContext(Dispatchers.IO) {
            // The title goes out as both "title" and "original_title". A null nextStep is sent as an empty
            // string rather than left out.
            val payload = JSONObject()
                .put("session_id", account.sessionId)
                .put("user_id", account.userId)
                .put("memory_scope", account.memoryScope)
                .put("title", title)
                .put("original_title", title)
                .put("next_step", nextStep.orEmpty())
                .put("privacy_mode", "cloud_sync")
                .put("data_class", "P2_cloud_sync_allowed")
            val response = requestJson("POST", baseUrl, "/goals", payload, account.accessToken)
            val record = response.optJSONObject("record") ?: return@withContext null
            // Each field is read as snake_case first, then camelCase. The title falls back to the one
            // submitted when the record has none.
            GoalItem(
                id = record.optStringOrNull("id"),
                sourceSessionId = record.optStringOrNull("session_id") ?: record.optStringOrNull("sessionId"),
                title = record.optStringOrNull("title") ?: title,
                originalTitle = record.optStringOrNull("original_title") ?: record.optStringOrNull("originalTitle"),
                titleRefinementStatus = record.optStringOrNull("title_refinement_status") ?: record.optStringOrNull("titleRefinementStatus"),
                nextStep = record.optStringOrNull("next_step") ?: record.optStringOrNull("nextStep"),
                status = record.optStringOrNull("status"),
                nextCheckinAt = record.optStringOrNull("next_checkin_at") ?: record.optStringOrNull("nextCheckinAt"),
                currentStage = record.optStringOrNull("current_stage") ?: record.optStringOrNull("currentStage"),
                lastProgress = record.optStringOrNull("last_progress") ?: record.optStringOrNull("lastProgress"),
                blockers = record.optJSONArray("blockers").toStringValues()
            )
        }
    }

    suspend fun refineGoalTitle(
        baseUrl: String,
        account: AccountIdentity,
        goalId: String,
        originalTitle: String,
    ): GoalItem? {
        return withContext(Dispatchers.IO) {
            refineGoalTitleRequest(account, goalId, originalTitle, baseUrl)
        }
    }

    /**
     * The whole existing goal is passed along with the new title and next step. The result is
     * nullable, so callers must handle the case where no updated goal comes back: it is null rather
     * than an error when the goal has no usable id or the reply has no record.
     */
    suspend fun updateGoal(baseUrl: String, account: AccountIdentity, goal: GoalItem, title: String, nextStep: String?): GoalItem? {
        return withContext(Dispatchers.IO) {
            // No request is sent for a goal whose id is null or blank.
            val recordId = goal.id?.takeIf { it.isNotBlank() } ?: return@withContext null
            // original_title falls back to the new title, and a null next step is sent as an empty string.
            // A null nextCheckinAt leaves the key out, since org.json drops null puts.
            val body = JSONObject()
                .put("record_id", recordId)
                .put("session_id", account.sessionId)
                .put("user_id", account.userId)
                .put("memory_scope", account.memoryScope)
                .put("title", title)
                .put("original_title", goal.originalTitle ?: title)
                .put("next_step", nextStep ?: "")
                .put("next_checkin_at", goal.nextCheckinAt)
            val payload = requestJson("POST", baseUrl, "/goals", body, account.accessToken)
            val record = payload.optJSONObject("record") ?: return@withContext null
            // Each field prefers the snake_case key, then camelCase, then the local goal. nextStep and
            // titleRefinementStatus have no local fallback and become null. An empty blockers array keeps
            // the old blockers.
            GoalItem(
                id = record.optStringOrNull("id") ?: recordId,
                sourceSessionId = record.optStringOrNull("session_id")
                    ?: record.optStringOrNull("sessionId")
                    ?: goal.sourceSessionId,
                title = record.optStringOrNull("title") ?: title,
                originalTitle = record.optStringOrNull("original_title")
                    ?: record.optStringOrNull("originalTitle")
                    ?: goal.originalTitle,
                titleRefinementStatus = record.optStringOrNull("title_refinement_status")
                    ?: record.optStringOrNull("titleRefinementStatus"),
                nextStep = record.optStringOrNull("next_step") ?: record.optStringOrNull("nextStep"),
                status = record.optStringOrNull("status") ?: goal.status,
                nextCheckinAt = record.optStringOrNull("next_checkin_at")
                    ?: record.optStringOrNull("nextCheckinAt")
                    ?: goal.nextCheckinAt,
                currentStage = record.optStringOrNull("current_stage")
                    ?: record.optStringOrNull("currentStage")
                    ?: goal.currentStage,
                lastProgress = record.optStringOrNull("last_progress")
                    ?: record.optStringOrNull("lastProgress")
                    ?: goal.lastProgress,
                blockers = record.optJSONArray("blockers").toStringValues().ifEmpty { goal.blockers },
            )
        }
    }

    suspend fun deleteGoal(baseUrl: String, account: AccountIdentity, goal: GoalItem): Boolean {
        return withContext(Dispatchers.IO) {
            deleteGoal(goal, account, this@RuntimeClient, baseUrl)
        }
    }

    suspend fun listInterestSubscriptions(baseUrl: String, account: AccountIdentity): InterestSubscriptionSummary = withContext(Dispatchers.IO) {
        val payload = requestJson("GET", baseUrl, scopedPath("/interest-subscriptions", account), accessToken = account.accessToken)
        // Only the "active_topics" array is read. toStringValues receives null when that key is
        // absent.
        InterestSubscriptionSummary(payload.optJSONArray("active_topics").toStringValues())
    }


    /**
     * Fetches the account's current interest cards with a GET on the scoped path and turns the JSON
     * into a schedule result with toInterestCardScheduleResult.
     */
    suspend fun currentInterestCards(
        baseUrl: String,
        account: AccountIdentity,
    ): InterestCardScheduleResult {
        // requestJson is a blocking call, so it runs on the IO dispatcher, and the caller's coroutine
        // only suspends until the result comes back.
        return withContext(Dispatchers.IO) {
            toInterestCardScheduleResult(
                requestJson(
                    method = "GET",
                    baseUrl = baseUrl,
                    path = scopedPath("/interest-cards/current", account),
                    accessToken = account.accessToken,
                ),
            )
        }
    }

    suspend fun listInterestBookmarks(
        baseUrl: String,
        account: AccountIdentity,
    ): InterestBookmarksResult {
        return withContext(Dispatchers.IO) {
            val response = requestJson(
                method = "GET",
                baseUrl = baseUrl,
                path = scopedPath("/interest-bookmarks", account),
                accessToken = account.accessToken,
            )
            // ok falls back to false when the reply omits it, and items is read with optJSONArray, so it
            // may be null when it reaches toInterestBookmarkItems.
            InterestBookmarksResult(
                ok = response.optBoolean("ok", false),
                items = response.optJSONArray("items").toInterestBookmarkItems(),
            )
        }
    }

    suspend fun deleteInterestBookmark(
        baseUrl: String,
        account: AccountIdentity,
        card: InterestCardUi,
    ): Boolean {
        return withContext(Dispatchers.IO) {
            // Inside withContext, plain this is the CoroutineScope, so the qualified this@RuntimeClient
            // is needed to pass the client itself to the helper.
            deleteInterestBookmark(
                account = account,
                card = card,
                client = this@RuntimeClient,
                baseUrl = baseUrl,
            )
        }
    }

    /**
     * retentionDays defaults to 1 and is passed on unchanged, with no range check here.
     */
    suspend fun scheduleInterestCards(
        baseUrl: String,
        account: AccountIdentity,
        retentionDays: Int = 1,
    ): InterestCardScheduleResult {
        return withContext(Dispatchers.IO) {
            // retentionDays is clamped to 1..7, so 0 becomes 1 and 30 becomes 7. The limit is fixed at 3.
            val payload = JSONObject()
                .put("session_id", account.sessionId)
                .put("user_id", account.userId)
                .put("memory_scope", account.memoryScope)
                .put("limit", 3)
                .put("retention_days", retentionDays.coerceIn(1, 7))
                .put("privacy_mode", "cloud_sync")
                .put("data_class", "P2_cloud_sync_allowed")
                .put("force_refresh", true)
                .put("require_live_search", true)
            val response = try {
                requestJson(
                    "POST",
                    baseUrl,
                    "/interest-cards/schedule",
                    payload,
                    account.accessToken,
                    readTimeoutMs = 120_000
                )
            } catch (error: RuntimeHttpException) {
                // Only a 422 is recovered. Any other status is rethrown. A non-JSON 422 body makes
                // JSONObject throw.
                if (error.statusCode != 422) {
                    throw error
                }
                // A 422 response body is still parsed as a schedule result.
                JSONObject(error.responseText)
            }
            response.toInterestCardScheduleResult()
        }
    }

    suspend fun actOnInterestCard(
        baseUrl: String,
        account: AccountIdentity,
        recordId: String,
        card: InterestCardUi,
        action: String,
    ): InterestCardActionResult {
        return withContext(Dispatchers.IO) {
            val payload = JSONObject()
                .put("session_id", account.sessionId)
                .put("user_id", account.userId)
                .put("memory_scope", account.memoryScope)
                .put("record_id", recordId)
                .put("card_id", card.id)
                .put("topic", card.topic)
                .put("action", action)

            val json = requestJson("POST", baseUrl, "/interest-cards/action", payload, account.accessToken)
            /**
             * Without a record object, cards are built from a null array and the result keeps the caller's
             * recordId.
             */
            val record = json.optJSONObject("record")
            val targetCardIds = toStringValues(json.optJSONArray("target_card_ids"))
            /**
             * ok is false when the response omits it. The card timestamp prefers created_at over due_at,
             * and is null when there is no record.
             */
            InterestCardActionResult(
                ok = json.optBoolean("ok", false),
                error = optStringOrNull(json, "error"),
                cards = toInterestCardItems(
                    record?.optJSONArray("cards"),
                    record?.let { optStringOrNull(it, "id") ?: recordId } ?: recordId,
                    record?.let { optStringOrNull(it, "created_at") ?: optStringOrNull(it, "due_at") },
                ),
                recordId = record?.let { optStringOrNull(it, "id") } ?: recordId,
                handledCardIds = targetCardIds.toSet(),
            )
        }
    }

    /**
     * Asks the helper to expand one card and returns its expansion result as is.
     */
    suspend fun expandInterestCard(
        baseUrl: String,
        account: AccountIdentity,
        card: InterestCardUi,
    ): InterestCardExpansionResult {
        return withContext(Dispatchers.IO) {
            expandInterestCard(
                account = account,
                card = card,
                client = this@RuntimeClient,
                baseUrl = baseUrl,
            )
        }
    }

    /**
     * Builds a summary of memory imports from one GET. The review fields are filled only while a
     * pending review has usable draft values.
     */
    suspend fun memoryOverview(
        baseUrl: String,
        account: AccountIdentity,
    ): MemoryOverview {
        return withContext(Dispatchers.IO) {
            val response = requestJson(
                method = "GET",
                baseUrl = baseUrl,
                path = scopedPath("/memory-imports", account),
                accessToken = account.accessToken,
            )
            val pending = response.optJSONObject("pending_profile_review")
            val draft = pending?.optJSONObject("review_draft")
            // Joins user_model values before project_model values, drops blank strings and removes
            // repeats while keeping the first one. For example, ["a", " "] and ["a", "b"] give ["a",
            // "b"].
            val pendingUserModel = listOf("user_model", "project_model")
                .flatMap { key -> draft?.optJSONArray(key).toReviewValues() }
                .filter(String::isNotBlank)
                .distinct()
            // A pending review only counts when its draft yields review values.
            val activePending = pending?.takeIf { pendingUserModel.isNotEmpty() }
            MemoryOverview(
                scope = response.optStringOrNull("scope"),
                importCount = response.optJSONArray("items")?.length() ?: 0,
                pendingJobId = activePending?.optStringOrNull("job_id"),
                pendingSourceName = activePending?.optStringOrNull("source_name"),
                pendingReviewSummary = activePending?.optStringOrNull("summary"),
                proposedFacts = pendingUserModel,
                openQuestions = if (activePending != null) {
                    draft?.optJSONArray("open_questions").toQuestionValues()
                } else {
                    emptyList()
                },
                imports = (response.optJSONArray("items") ?: JSONArray()).let { items ->
                    buildList {
                        for (index in 0 until items.length()) {
                            val item = items.optJSONObject(index) ?: continue
                            val jobId = item.optStringOrNull("job_id") ?: continue
                            add(
                                MemoryImportRecord(
                                    jobId = jobId,
                                    sourceName = item.optStringOrNull("source_name").orEmpty(),
                                    status = item.optStringOrNull("status"),
                                    createdAt = item.optStringOrNull("created_at"),
                                ),
                            )
                        }
                    }
                },
            )
        }
    }

    /**
     * Returns the review candidates parsed from the reply's items array.
     */
    suspend fun memoryReviews(
        baseUrl: String,
        account: AccountIdentity,
    ): List<MemoryReviewCandidate> {
        return withContext(Dispatchers.IO) {
            val response = requestJson(
                method = "GET",
                baseUrl = baseUrl,
                path = scopedPath("/memory-reviews", account),
                accessToken = account.accessToken,
            )
            response.optJSONArray("items").toMemoryReviewCandidates()
        }
    }

    /**
     * Hands the chosen text and its source message to the helper, which creates a memory review from
     * them.
     */
    suspend fun createMemoryReviewFromSelection(
        baseUrl: String,
        account: AccountIdentity,
        sourceMessage: ChatMessage,
        selectedText: String,
    ): MemoryImportResult {
        return withContext(Dispatchers.IO) {
            createMemoryReviewFromSelection(
                sourceMessage = sourceMessage,
                selectedText = selectedText,
                account = account,
                client = this@RuntimeClient,
                baseUrl = baseUrl,
            )
        }
    }

    suspend fun conversationSessions(
        baseUrl: String,
        account: AccountIdentity,
        limit: Int = 10,
    ): List<RemoteChatSession> {
        return withContext(Dispatchers.IO) {
            // limit is clamped to 1..50, so 0 becomes 1 and 100 becomes 50. It is joined with an
            // ampersand, not a question mark, after the scoped path.
            val path = scopedPath("/conversation-sessions", account) + "&limit=${limit.coerceIn(1, 50)}"
            val response = requestJson(
                method = "GET",
                baseUrl = baseUrl,
                path = path,
                accessToken = account.accessToken,
            )
            response.optJSONArray("items").toRemoteChatSessions()
        }
    }

    suspend fun proactiveEvents(
        baseUrl: String,
        account: AccountIdentity,
        surface: String,
        locale: String = Locale.getDefault().toLanguageTag(),
    ): List<ProactiveNotificationEvent> {
        return withContext(Dispatchers.IO) {
            val path = scopedPath("/proactive/events", account)
            // The query always lists timezone, locale and surface in that order, each key and value
            // passed through encode. The timezone is the device's default zone id, and locale defaults
            // to the default Locale's language tag.
            val query = listOf(
                "timezone" to ZoneId.systemDefault().id,
                "locale" to locale,
                "surface" to surface,
            ).joinToString("&") { (key, value) -> "${encode(key)}=${encode(value)}" }
            val response = requestJson(
                method = "GET",
                baseUrl = baseUrl,
                path = "$path&$query",
                accessToken = account.accessToken,
            )
            response.optJSONArray("items").toProactiveNotificationEvents()
        }
    }

    suspend fun proactivePreferences(
        baseUrl: String,
        account: AccountIdentity,
    ): ProactivePreferences {
        return withContext(Dispatchers.IO) {
            // Only the preferences object of the reply is mapped. It may be null when the reply lacks
            // it, and it goes to toProactivePreferences either way.
            requestJson(
                method = "GET",
                baseUrl = baseUrl,
                path = scopedPath("/proactive-preferences", account),
                accessToken = account.accessToken,
            ).optJSONObject("preferences").toProactivePreferences()
        }
    }

    /**
     * Sends the full set of proactive settings in one call and returns the preferences the helper
     * reports back. Every field must be given, since none has a default.
     */
    suspend fun updateProactivePreferences(
        baseUrl: String,
        account: AccountIdentity,
        consent: String,
        gentleGreetingEnabled: Boolean,
        holidayGreetingsEnabled: Boolean,
        holidayGoalContextEnabled: Boolean,
        audienceTags: Set<String>,
        schoolCalendarRegion: String,
        cohortDateGreetingsEnabled: Boolean,
        personalDateGreetingsEnabled: Boolean,
        quietHoursStart: String,
        quietHoursEnd: String,
    ): ProactivePreferences {
        return withContext(Dispatchers.IO) {
            // personal_date_consent comes from the boolean: true sends "enabled", false sends "disabled".
            // Audience tags go out as a JSON array in the set's iteration order.
            val body = JSONObject()
                .put("session_id", account.sessionId)
                .put("user_id", account.userId)
                .put("memory_scope", account.memoryScope)
                .put("holiday_consent", consent)
                .put("gentle_greeting_enabled", gentleGreetingEnabled)
                .put("holiday_greetings_enabled", holidayGreetingsEnabled)
                .put("holiday_goal_context_enabled", holidayGoalContextEnabled)
                .put("audience_tags", JSONArray(audienceTags.toList()))
                .put("school_calendar_region", schoolCalendarRegion)
                .put("cohort_date_greetings_enabled", cohortDateGreetingsEnabled)
                .put("personal_date_consent", if (personalDateGreetingsEnabled) "enabled" else "disabled")
                .put("personal_date_greetings_enabled", personalDateGreetingsEnabled)
                .put("timezone", ZoneId.systemDefault().id)
                .put("quiet_hours", JSONObject().put("start", quietHoursStart).put("end", quietHoursEnd))
            val json = requestJson("PATCH", baseUrl, "/proactive-preferences", body, accessToken = account.accessToken)
            val preferences = json.optJSONObject("preferences")
            // Accepted only when ok is true and holiday_consent is exactly "enabled" or "disabled". A
            // missing field reads as "" and missing preferences as null, so both throw.
            if (!json.optBoolean("ok") || preferences?.optString("holiday_consent") !in setOf("enabled", "disabled")) {
                throw IllegalStateException("proactive_preferences_receipt_missing".toString())
            }
            json.optJSONObject("preferences").toProactivePreferences()
        }
    }

    suspend fun updateProactivePaused(
        baseUrl: String,
        account: AccountIdentity,
        paused: Boolean,
    ): ProactivePreferences =
        withContext(Dispatchers.IO) {
            // The timezone always comes from the device's current default zone.
            val body = JSONObject()
                .put("session_id", account.sessionId)
                .put("user_id", account.userId)
                .put("memory_scope", account.memoryScope)
                .put("timezone", ZoneId.systemDefault().id)
                .put("proactive_paused", paused)

            val json = requestJson("PATCH", baseUrl, "/proactive-preferences", body, accessToken = account.accessToken)
            val preferences = json.optJSONObject("preferences")
            // The call fails unless ok is true and proactive_paused is echoed back as a real boolean.
            if (!json.optBoolean("ok") || preferences?.opt("proactive_paused") !is Boolean) {
                throw IllegalStateException("proactive_pause_receipt_missing".toString())
            }
            json.optJSONObject("preferences").toProactivePreferences()
        }

    suspend fun relationshipMemoryBadge(baseUrl: String, account: AccountIdentity): RelationshipMemoryBadge =
        withContext(Dispatchers.IO) {
            val json =
                requestJson(
                    method = "GET",
                    baseUrl = baseUrl,
                    path = scopedPath("/relationship-memory-badge", account),
                    accessToken = account.accessToken,
                )
            // Each missing field falls back to disabled or zero, so an empty response object gives an
            // inactive badge with no counts instead of an error.
            RelationshipMemoryBadge(
                enabled = json.optBoolean("enabled", false),
                pendingCount = json.optInt("pending_count", 0),
                unreadCount = json.optInt("unread_count", 0),
            )
        }

    suspend fun updateRelationshipMemoryDiscovery(
        baseUrl: String,
        account: AccountIdentity,
        enabled: Boolean,
    ): Boolean =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("session_id", account.sessionId)
                .put("user_id", account.userId)
                .put("memory_scope", account.memoryScope)
                .put("relationship_memory_discovery_enabled", enabled)
            val json = requestJson(
                "POST",
                baseUrl,
                "/relationship-memory-settings",
                body,
                accessToken = account.accessToken,
            )
            // The call fails unless ok is true and the setting is echoed back as a boolean.
            if (!json.optBoolean("ok") || json.optJSONObject("settings")?.opt("relationship_memory_discovery_enabled") !is Boolean) {
                throw IllegalStateException("relationship_settings_receipt_missing".toString())
            }
            // Returns the server's stored value, not the requested one.
            json.optJSONObject("settings")?.optBoolean("relationship_memory_discovery_enabled", false) == true
        }

    suspend fun markRelationshipMemoryBadgeSeen(baseUrl: String, account: AccountIdentity): Boolean =
        withContext(Dispatchers.IO) {
            markRelationshipMemoryBadgeSeenRequest(account, baseUrl)
        }

    suspend fun conversationMessages(
        baseUrl: String,
        account: AccountIdentity,
        sessionId: String,
        limit: Int = 80,
    ): List<RemoteChatMessage> =
        withContext(Dispatchers.IO) {
            // The limit is clamped before it is appended, so 0 becomes 1 and 500 becomes 300. The
            // sessionId is encoded so characters such as "/" cannot change the path.
            val path =
                scopedPath("/conversation-sessions/${encode(sessionId)}/messages", account) +
                    "&limit=${limit.coerceIn(1, 300)}"
            val json = requestJson(method = "GET", baseUrl = baseUrl, path = path, accessToken = account.accessToken)
            // If the "messages" key is missing, optJSONArray returns null and that null is passed to
            // toRemoteChatMessages.
            json.optJSONArray("messages").toRemoteChatMessages()
        }

    suspend fun backfillConversationMessages(
        baseUrl: String,
        account: AccountIdentity,
        sessionId: String,
        messages: List<ChatMessage>,
    ): Int =
        withContext(Dispatchers.IO) {
            // Only non-blank user and assistant turns are sent.
            val chatTurns = messages
                .filter { it.role in listOf("user", "assistant") }
                .filter { it.text.isNotBlank() }
            var saved = 0
            // Turns go out in batches of 20, one request per batch. For example, 45 turns make three
            // requests of 20, 20 and 5, and an empty list makes none.
            chatTurns.asSequence().chunked(20).forEach { chunk ->
                val payload = JSONObject()
                    .put("session_id", sessionId)
                    .put("user_id", account.userId)
                    .put("memory_scope", account.memoryScope)
                    .put("platform", "android")
                    .put(
                        "messages",
                        JSONArray().apply {
                            // createdAt is epoch milliseconds, sent as ISO-8601 UTC text.
                            chunk.forEach { message ->
                                put(
                                    JSONObject()
                                        .put("turn_id", message.id)
                                        .put("role", message.role)
                                        .put("content", message.text)
                                        .put("created_at", Instant.ofEpochMilli(message.createdAt).toString())
                                )
                            }
                        }
                    )
                val json = requestJson(
                    "POST",
                    baseUrl,
                    "/conversation-sessions/${encode(sessionId)}/messages/backfill",
                    payload,
                    account.accessToken
                )
                // The total counts what the server reports saved, not what was sent. A missing saved field
                // adds 0.
                saved += json.optInt("saved", 0)
            }
            saved
        }

    suspend fun memoryFacts(
        baseUrl: String,
        account: AccountIdentity,
        sharingAuthorized: Boolean = false,
    ): List<StableMemoryFact> =
        withContext(Dispatchers.IO) {
            // The view parameter is sent only when sharingAuthorized is true. With the default false,
            // the server's default view applies.
            val view = if (sharingAuthorized) "&view=sharing_authorized" else ""
            val json =
                requestJson(
                    method = "GET",
                    baseUrl = baseUrl,
                    path = scopedPath("/memory-facts", account) + view,
                    accessToken = account.accessToken,
                )
            // Facts are read from the "items" array, and a missing key passes null to the converter.
            json.optJSONArray("items").toStableMemoryFacts()
        }

    suspend fun recordNavigationClick(baseUrl: String, account: AccountIdentity, target: NavigationDestination) {
        withContext(Dispatchers.IO) {
            // The helper's result is discarded, so this call only reports failure by throwing.
            recordNavigationClickRequest(account, target, baseUrl)
        }
    }

    /**
     * The caller supplies the HTTP method and a full path, which is not passed through scopedPath.
     * The base URL and token come from owner, and the read timeout is extended to 90 seconds.
     */
    suspend fun conversationInteractionRequest(
        owner: ConversationInteractionContext,
        method: String,
        path: String,
        body: JSONObject?,
    ): InteractionRequestResult =
        withContext(Dispatchers.IO) {
            try {
                // requestJson returns only the body, so every call that does not throw is recorded as
                // status 200, whatever code the server actually sent.
                InteractionRequestResult(
                    status = 200,
                    body =
                        requestJson(
                            method = method,
                            baseUrl = owner.baseUrl,
                            path = path,
                            body = body,
                            accessToken = owner.account.accessToken,
                            readTimeoutMs = 90_000,
                        ),
                )
            } catch (error: RuntimeHttpException) {
                // An HTTP failure keeps the server's status code. Its response text is parsed as JSON, and
                // an empty object is used if that fails, so callers always get a non-null body. Other
                // exception types still propagate.
                InteractionRequestResult(
                    status = error.statusCode,
                    body = runCatching { JSONObject(error.responseText) }.getOrElse { JSONObject() },
                )
            }
        }

    suspend fun syncStatus(
        baseUrl: String,
        account: AccountIdentity,
        androidDeviceId: String,
        androidDeviceName: String,
    ): AccountSyncStatus =
        withContext(Dispatchers.IO) {
            val params =
                listOf(
                    "device_id" to androidDeviceId,
                    "device_name" to androidDeviceName,
                    "platform" to "android",
                )
            // Every key and value is URL-encoded and joined, giving a suffix such as
            // "&device_id=abc&device_name=My%20Phone&platform=android".
            val path =
                scopedPath("/sync/status", account) + "&" +
                    params.joinToString("&") { (key, value) -> "${encode(key)}=${encode(value)}" }
            val json =
                requestJson(
                    method = "GET",
                    baseUrl = baseUrl,
                    path = path,
                    accessToken = account.accessToken,
                )
            // optJSONObject and optJSONArray return null for absent keys, which the safe calls below
            // depend on.
            val sync = json.optJSONObject("sync")
            val currentUser = json.optJSONObject("current_user")
            val devices = json.optJSONArray("devices")
            // lastSyncAt takes the first non-null value from sync and then current_user, checking the
            // snake_case key before the camelCase one. deviceCount uses current_user.device_count when
            // that key exists, otherwise the length of the devices array, otherwise 0. For example, with
            // no current_user and three devices, the count is 3.
            AccountSyncStatus(
                lastSyncAt =
                    sync?.optStringOrNull("last_sync_at")
                        ?: sync?.optStringOrNull("lastSyncAt")
                        ?: currentUser?.optStringOrNull("last_sync_at")
                        ?: currentUser?.optStringOrNull("lastSyncAt"),
                deviceCount =
                    currentUser
                        ?.takeIf { it.has("device_count") }
                        ?.optInt("device_count", devices?.length() ?: 0)
                        ?: devices?.length()
                        ?: 0,
            )
        }

    suspend fun importMemoryText(
        baseUrl: String,
        account: AccountIdentity,
        sourceName: String,
        text: String,
    ): MemoryImportResult =
        withContext(Dispatchers.IO) {
            importMemoryText(sourceName, account, text, this@RuntimeClient, baseUrl)
        }

    suspend fun applyMemoryImport(
        baseUrl: String,
        account: AccountIdentity,
        jobId: String,
    ): Boolean =
        withContext(Dispatchers.IO) {
            val payload = JSONObject()
                .put("session_id", account.sessionId)
                .put("user_id", account.userId)
                .put("memory_scope", account.memoryScope)
            // The job id in the path picks the import and the body carries identity. A missing ok counts
            // as not applied.
            val json = requestJson("POST", baseUrl, "/memory-imports/${encode(jobId)}/apply", payload, account.accessToken)
            json.optBoolean("ok", false)
        }

    suspend fun actOnMemoryReview(
        baseUrl: String,
        account: AccountIdentity,
        reviewId: String,
        action: String,
        reason: String,
    ): Boolean =
        withContext(Dispatchers.IO) {
            // The body holds only action and reason. Account details reach the server through scopedPath
            // instead.
            val payload = JSONObject()
                .put("action", action)
                .put("reason", reason)

            val json = requestJson(
                "POST",
                baseUrl,
                scopedPath("/memory-reviews/${encode(reviewId)}/action", account),
                payload,
                account.accessToken,
            )
            // The action is passed along, so success is judged per action.
            memoryReviewActionSucceeded(json, action)
        }

    /**
     * Returns only the server's ok flag; any error text in the response is dropped.
     */
    suspend fun actOnMemoryFact(
        baseUrl: String,
        account: AccountIdentity,
        factId: String,
        action: String,
        reason: String,
    ): Boolean =
        withContext(Dispatchers.IO) {
            val payload = JSONObject()
                .put("session_id", account.sessionId)
                .put("user_id", account.userId)
                .put("memory_scope", account.memoryScope)
                .put("fact_id", factId)
                .put("action", action)
                .put("reason", reason)

            val json = requestJson("POST", baseUrl, "/memory-facts/action", payload, account.accessToken)
            // A response without ok counts as failure.
            json.optBoolean("ok", false)
        }

    suspend fun deleteMemoryImport(
        baseUrl: String,
        account: AccountIdentity,
        jobId: String,
    ): Boolean =
        withContext(Dispatchers.IO) {
            // The server must send "ok": true for this to return true. A missing key counts as failure.
            requestJson(
                method = "DELETE",
                baseUrl = baseUrl,
                path = scopedPath("/memory-imports/${encode(jobId)}", account),
                accessToken = account.accessToken,
            ).optBoolean("ok", false)
        }

    suspend fun loginAccount(
        baseUrl: String,
        accountName: String,
        password: String,
        androidDeviceId: String,
        androidDeviceName: String,
        termsAccepted: Boolean,
    ): AccountIdentity =
        withContext(Dispatchers.IO) {
            // Unlike the account-bound calls, login needs no AccountIdentity or token. The identity it
            // returns supplies the account and accessToken that later calls use.
            loginAccountRequest(accountName, password, androidDeviceId, androidDeviceName, termsAccepted, baseUrl)
        }

    suspend fun registerInviteAccount(
        baseUrl: String,
        accountName: String,
        password: String,
        inviteCode: String,
        androidDeviceId: String,
        androidDeviceName: String,
        termsAccepted: Boolean,
    ): AccountIdentity =
        withContext(Dispatchers.IO) {
            // Registration also returns a fresh AccountIdentity and additionally passes the invite code
            // through to the helper.
            registerInviteAccountRequest(
                accountName,
                password,
                inviteCode,
                androidDeviceId,
                androidDeviceName,
                termsAccepted,
                baseUrl,
            )
        }

    suspend fun requestSmsAuthCode(
        baseUrl: String,
        phone: String,
        androidDeviceId: String,
        androidDeviceName: String,
    ): VerificationCodeRequest =
        withContext(Dispatchers.IO) {
            // Requesting an SMS code needs only the phone number and device details, with no account or
            // token.
            val body = JSONObject()
                .put("phone", phone)
                .put("device_id", androidDeviceId)
                .put("device_name", androidDeviceName)
                .put("platform", "android")
            parseVerificationCodeRequest(requestJson("POST", baseUrl, "/auth/sms-code/request", body))
        }

    /**
     * Verifies an SMS login code and returns the signed-in identity; no access token is sent
     * because the caller is not yet authenticated, and purpose is fixed to login.
     */
    suspend fun confirmSmsAuthCode(
        baseUrl: String,
        phone: String,
        code: String,
        androidDeviceId: String,
        androidDeviceName: String,
        termsAccepted: Boolean
    ): AccountIdentity = withContext(Dispatchers.IO) {
        // The app, consent and privacy-policy versions are constants sent with every confirmation.
        val payload = JSONObject()
            .put("phone", phone)
            .put("code", code)
            .put("device_id", androidDeviceId)
            .put("device_name", androidDeviceName)
            .put("platform", "android")
            .put("registration_source", "android")
            .put("app_version", "0.6.0")
            .put("terms_accepted", termsAccepted)
            .put("consent_version", "2026-10-01")
            .put("privacy_policy_version", "privacy-2026-10-26")
        val response = requestJson("POST", baseUrl, "/auth/sms-code/confirm", payload)
        // Throws with the server's error text, or "sms_code_confirm_failed", unless ok is true.
        if (!response.optBoolean("ok", false)) {
            error(response.optStringOrNull("error") ?: "sms_code_confirm_failed")
        }
        val account = response.optJSONObject("account")
        // There is no caller-supplied name to fall back on here, so a missing account or user_id
        // throws.
        val userId = account?.optStringOrNull("user_id") ?: error("sms_account_missing")
        // A policy update is needed if the server flags it, or if terms were accepted without current
        // login consent. Benefits need both acceptance and current consent.
        AccountIdentity(
            sessionId = "android-${androidDeviceId}",
            userId = userId,
            memoryScope = account.optStringOrNull("memory_scope") ?: userId,
            accessToken = requireAccountAccessToken(response),
            policyUpdateRequired = account.optBoolean("policy_update_required", false) ||
                (termsAccepted && !account.hasCurrentLoginConsent()),
            loginConsentRecorded = termsAccepted && account.hasCurrentLoginConsent(),
        )
    }

    /**
     * Posts the terms consent record with a fixed consent_key of terms, nesting the privacy policy
     * version inside consent_payload.
     */
    suspend fun recordTermsConsent(
        baseUrl: String,
        userId: String,
        memoryScope: String,
        accessToken: String,
        termsAccepted: Boolean,
        consentVersion: String,
        privacyPolicyVersion: String,
        platform: String
    ) = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("user_id", userId.trim())
            .put("memory_scope", memoryScope.ifBlank { "personal:default" })
            .put("consent_key", "terms")
            .put("consent_version", consentVersion)
            .put("consent_payload", JSONObject().put("privacy_policy_version", privacyPolicyVersion))
            .put("platform", platform)
        requestJson("POST", baseUrl, "/consents", body, accessToken)
        // The returned flag comes from the arguments, not the response body: a blank token gives
        // false, and a non-blank token with termsAccepted true gives true.
        accessToken.isNotBlank() && termsAccepted
    }

    suspend fun requestPasswordResetCode(baseUrl: String, identifier: String): VerificationCodeRequest = withContext(Dispatchers.IO) {
        val trimmed = identifier.trim()
        val body = if (trimmed.contains("@")) JSONObject().put("email", trimmed) else JSONObject().put("phone", trimmed)
        parseVerificationCodeRequest(requestJson("POST", baseUrl, "/auth/password-reset/request", body, null))
    }

    /**
     * Completes a reset by sending the code and new password under the same email-or-phone key
     * chosen in requestPasswordResetCode.
     */
    suspend fun confirmPasswordReset(baseUrl: String, identifier: String, code: String, newPassword: String): Boolean = withContext(Dispatchers.IO) {
        // The identifier is sent as phone, e-mail or account name depending on its shape.
        val isMainlandPhone = isMainlandMobileIdentifier(identifier)
        // The phone check runs first, so an identifier that passes it is never treated as e-mail, even
        // if it contains "@".
        val isEmail = !isMainlandPhone && identifier.contains("@")
        // Exactly one of account_name, email and phone carries the identifier; the other two are empty
        // strings. The new password is also sent as confirm_password.
        val payload = JSONObject()
            .put("account_name", if (isEmail || isMainlandPhone) "" else identifier)
            .put("email", if (isEmail) identifier else "")
            .put("phone", if (isMainlandPhone) identifier else "")
            .put("code", code)
            .put("new_password", newPassword)
            .put("confirm_password", newPassword)
            .put("platform", "android")
        // Phone identifiers use the SMS endpoint. E-mail addresses and account names share the other
        // endpoint.
        val response = requestJson(
            "POST",
            baseUrl,
            if (isMainlandPhone) "/auth/password-reset/sms/confirm" else "/auth/password-reset/confirm",
            payload,
        )
        // Throws unless ok is true, so the function never returns false.
        if (!response.optBoolean("ok", false)) {
            error(response.optStringOrNull("error") ?: "password_reset_failed")
        }
        true
    }

    suspend fun accountSecurity(baseUrl: String, account: AccountIdentity): AccountSecurityStatus = withContext(Dispatchers.IO) {
        // User id and memory scope travel as query parameters passed through encode, while the
        // access token authenticates the GET.
        val path = "/auth/account/security?user_id=${encode(account.userId)}&memory_scope=${encode(account.memoryScope)}"
        parseAccountSecurity(requestJson("GET", baseUrl, path, null, account.accessToken))
    }

    suspend fun accountProfile(baseUrl: String, account: AccountIdentity): AccountProfile = withContext(Dispatchers.IO) {
        val path = "/auth/account/profile?user_id=${encode(account.userId)}&memory_scope=${encode(account.memoryScope)}"
        parseAccountProfile(requestJson("GET", baseUrl, path, null, account.accessToken))
    }

    /**
     * Sends the trimmed display name with a PUT and returns the profile as the server now reports
     * it, parsed the same way as accountProfile.
     */
    suspend fun updateAccountProfile(baseUrl: String, account: AccountIdentity, displayName: String): AccountProfile = withContext(Dispatchers.IO) {
        val body = JSONObject().put("user_id", account.userId.trim()).put("memory_scope", account.memoryScope.ifBlank { "personal:default" }).put("display_name", displayName.trim())
        parseAccountProfile(requestJson("PUT", baseUrl, "/auth/account/profile", body, account.accessToken))
    }

    /**
     * The operation string both names the path segment, lowercased, and picks the body key: email
     * in any case sends the target as email, every other value sends it as phone; for example
     * operation Email posts to /auth/account/contacts/email/request.
     */
    suspend fun requestContactChangeAuthorization(baseUrl: String, account: AccountIdentity, operation: String, target: String): VerificationCodeRequest = withContext(Dispatchers.IO) {
        val endpoint = "/auth/account/contacts/" + operation.lowercase() + "/request"
        val key = if (operation.equals("email", ignoreCase = true)) "email" else "phone"
        val body = JSONObject().put("user_id", account.userId.trim()).put("memory_scope", account.memoryScope.ifBlank { "personal:default" }).put(key, target.trim()).put("purpose", "contact_change")
        parseVerificationCodeRequest(requestJson("POST", baseUrl, endpoint, body, account.accessToken))
    }

    suspend fun confirmContactChangeAuthorization(baseUrl: String, account: AccountIdentity, operation: String, target: String, code: String): ContactChangeAuthorization = withContext(Dispatchers.IO) {
        val response = requestJson(
            "POST",
            baseUrl,
            "/auth/contact-change/confirm",
            JSONObject()
                .put("user_id", account.userId)
                .put("memory_scope", account.memoryScope)
                .put("operation", operation)
                .put("target", target)
                .put("code", code)
                .put("platform", "android"),
            accessToken = account.accessToken,
        )
        // A reply without an authorization token throws "contact_authorization_missing" instead of
        // returning a partial authorization.
        val token = response.optStringOrNull("authorization_token")
            ?: error("contact_authorization_missing")
        // Operation and target repeat the caller's inputs, not the reply. A missing expires_at becomes
        // an empty string.
        ContactChangeAuthorization(
            operation = operation,
            target = target,
            authorizationToken = token,
            expiresAt = response.optStringOrNull("expires_at").orEmpty(),
        )
    }

    /**
     * Asks for an email verification code; the contact authorization is always included here,
     * while confirmEmailBinding later sends only the code.
     */
    suspend fun requestEmailBinding(baseUrl: String, account: AccountIdentity, email: String, contactAuthorization: String): VerificationCodeRequest = withContext(Dispatchers.IO) {
        val body = JSONObject().put("user_id", account.userId.trim()).put("memory_scope", account.memoryScope.ifBlank { "personal:default" }).put("email", email.trim()).put("contact_authorization", contactAuthorization.trim())
        parseVerificationCodeRequest(requestJson("POST", baseUrl, "/auth/account/email/bind/request", body, account.accessToken))
    }

    /**
     * Confirms the email code and returns the updated security status, which shows whether the
     * email is now verified.
     */
    suspend fun confirmEmailBinding(baseUrl: String, account: AccountIdentity, email: String, code: String): AccountSecurityStatus = withContext(Dispatchers.IO) {
        val body = JSONObject().put("user_id", account.userId.trim()).put("memory_scope", account.memoryScope.ifBlank { "personal:default" }).put("email", email.trim()).put("code", code.trim())
        parseAccountSecurity(requestJson("POST", baseUrl, "/auth/account/email/bind/confirm", body, account.accessToken))
    }

    suspend fun requestPhoneBinding(baseUrl: String, account: AccountIdentity, phone: String, contactAuthorization: String = ""): VerificationCodeRequest = withContext(Dispatchers.IO) {
        // contact_authorization is added only when non-blank, so the default empty argument leaves
        // the key out of the body entirely.
        val body = JSONObject().put("user_id", account.userId.trim()).put("memory_scope", account.memoryScope.ifBlank { "personal:default" }).put("phone", phone.trim()).apply { if (contactAuthorization.isNotBlank()) put("contact_authorization", contactAuthorization.trim()) }
        parseVerificationCodeRequest(requestJson("POST", baseUrl, "/auth/account/phone/bind/request", body, account.accessToken))
    }

    /**
     * Confirms the phone code and returns the refreshed security status parsed by
     * parseAccountSecurity.
     */
    suspend fun confirmPhoneBinding(baseUrl: String, account: AccountIdentity, phone: String, code: String): AccountSecurityStatus = withContext(Dispatchers.IO) {
        val body = JSONObject().put("user_id", account.userId.trim()).put("memory_scope", account.memoryScope.ifBlank { "personal:default" }).put("phone", phone.trim()).put("code", code.trim())
        parseAccountSecurity(requestJson("POST", baseUrl, "/auth/account/phone/bind/confirm", body, account.accessToken))
    }

    /**
     * Asks for a deletion verification code, the first step before requestAccountDeletion can be
     * confirmed with that code.
     */
    suspend fun requestAccountDeletionCode(baseUrl: String, account: AccountIdentity): VerificationCodeRequest = withContext(Dispatchers.IO) {
        val body = JSONObject().put("user_id", account.userId.trim()).put("memory_scope", account.memoryScope.ifBlank { "personal:default" })
        parseVerificationCodeRequest(requestJson("POST", baseUrl, "/auth/account/delete/request", body, account.accessToken))
    }

    suspend fun requestAccountDeletion(baseUrl: String, account: AccountIdentity, currentPassword: String = "", verificationCode: String = ""): AccountSecurityStatus = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("user_id", account.userId.trim())
            .put("memory_scope", account.memoryScope.ifBlank { "personal:default" })
            .apply {
                // A non-blank verification code takes precedence and the password is then not sent
                // at all; with both blank, an empty current_password is sent.
                if (verificationCode.isNotBlank()) {
                    put("code", verificationCode.trim())
                } else {
                    put("current_password", currentPassword)
                }
            }
        parseAccountSecurity(requestJson("POST", baseUrl, "/auth/account/delete/confirm", body, account.accessToken))
    }

    /**
     * Cancels a pending deletion by re-sending the current password, so like login it sends no
     * access token and returns a fresh identity. The account name fills account_name, user_id and
     * memory_scope alike.
     */
    suspend fun cancelAccountDeletion(
        baseUrl: String,
        accountName: String,
        currentPassword: String,
        androidDeviceId: String
    ): AccountIdentity = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("account_name", accountName)
            .put("user_id", accountName)
            .put("memory_scope", accountName)
            .put("password", currentPassword)
            .put("device_id", androidDeviceId)
            .put("platform", "android")
        val response = requestJson("POST", baseUrl, "/auth/account/delete/cancel", payload)
        val account = response.optJSONObject("account")
        // The session ID depends only on the device, e.g. "android-abc" for device ID "abc".
        val sessionId = "android-${androidDeviceId}"
        // If the reply has no account object or lacks these fields, both fall back to the account name
        // sent.
        val userId = account?.optStringOrNull("user_id") ?: accountName
        val memoryScope = account?.optStringOrNull("memory_scope") ?: accountName
        AccountIdentity(
            sessionId = sessionId,
            userId = userId,
            memoryScope = memoryScope,
            accessToken = requireAccountAccessToken(response),
        )
    }

    /**
     * Accepts either a wrapper holding a security object or the security fields at top level.
     */
    fun parseAccountSecurity(json: JSONObject): AccountSecurityStatus {
        val security = json.optJSONObject("security") ?: json
        // Missing booleans default to false, masked contacts to empty text and status to active;
        // ai_generation_allowed falls back to phone_verified, so a reply with phone_verified true
        // and no ai_generation_allowed key yields true.
        return AccountSecurityStatus(
            emailConfigured = security.optBoolean("email_configured", false),
            emailVerified = security.optBoolean("email_verified", false),
            emailMasked = optStringOrNull(security, "email_masked").orEmpty(),
            phoneConfigured = security.optBoolean("phone_configured", false),
            phoneVerified = security.optBoolean("phone_verified", false),
            phoneMasked = optStringOrNull(security, "phone_masked").orEmpty(),
            aiGenerationAllowed = security.optBoolean("ai_generation_allowed", security.optBoolean("phone_verified", false)),
            aiGenerationBlockReason = optStringOrNull(security, "ai_generation_block_reason"),
            verificationMethod = optStringOrNull(security, "verification_method"),
            identityVerificationLevel = optStringOrNull(security, "identity_verification_level"),
            passwordConfigured = security.optBoolean("password_configured", false),
            passwordRecoveryAvailable = security.optBoolean("password_recovery_available", false),
            status = optStringOrNull(security, "status") ?: "active",
            deletionRequestedAt = optStringOrNull(security, "deletion_requested_at"),
            purgeAfter = optStringOrNull(security, "purge_after")
        )
    }

    /**
     * Reads the profile from an account object when present, otherwise from the top level, with
     * empty text for any missing field.
     */
    fun parseAccountProfile(json: JSONObject): AccountProfile {
        val account = json.optJSONObject("account") ?: json
        return AccountProfile(
            displayName = optStringOrNull(account, "display_name").orEmpty(),
            accountNumber = optStringOrNull(account, "account_number").orEmpty(),
            loginId = optStringOrNull(account, "login_id").orEmpty(),
        )
    }

    /**
     * Checks a QR login session without a token and returns a payload only while it is live:
     * expired or cancelled status, a missing or unparsable expiry, or an expiry not after now all
     * raise an error.
     */
    suspend fun qrLoginStatus(
        baseUrl: String,
        sessionId: String,
        nonce: String
    ): QrLoginPayload = withContext(Dispatchers.IO) {
        val json = requestJson(
            "GET",
            baseUrl,
            "/auth/qr-login/${encode(sessionId)}?nonce=${encode(nonce)}",
            null,
            null
        )
        val session = json.optJSONObject("session") ?: json
        // Status is looked up in the session first, then the top level, and a missing status
        // counts as pending, which passes the checks below.
        val status = optStringOrNull(session, "status") ?: optStringOrNull(json, "status") ?: "pending"
        if (status == "expired") {
            error(uiText("QR code expired. Generate a new one on Web.", "QR code expired. Generate a new one on Web."))
        }
        if (status == "cancelled") {
            error(uiText("QR login was cancelled.", "QR login was cancelled."))
        }
        // A null result from parseRuntimeInstant, whether the field is absent or unreadable, ends
        // the call with an error.
        val expiresAt = parseRuntimeInstant(
            optStringOrNull(session, "expires_at") ?: optStringOrNull(json, "expires_at")
        ) ?: error(uiText("QR payload is missing a valid expiration. Generate a new one.", "QR payload is missing a valid expiration. Generate a new one."))
        // An expiry equal to the current instant already counts as expired, because isAfter is
        // strict.
        if (!expiresAt.isAfter(Instant.now())) {
            error(uiText("QR code expired. Generate a new one on Web.", "QR code expired. Generate a new one on Web."))
        }
        // Fields prefer the session object, then the top level; session id falls back to the
        // argument, nonce is always the caller's, and mode defaults to qr_login_pairing.
        QrLoginPayload(
            sessionId = optStringOrNull(session, "session_id")
                ?: optStringOrNull(json, "session_id")
                ?: sessionId,
            nonce = nonce,
            expiresAt = expiresAt,
            requestDeviceName = optStringOrNull(session, "request_device_name")
                ?: optStringOrNull(session, "device_name"),
            verificationCode = optStringOrNull(session, "verification_code")
                ?: optStringOrNull(json, "verification_code"),
            scenario = optStringOrNull(json, "mode") ?: "qr_login_pairing"
        )
    }

    /**
     * Fetches the current entitlement and rejects a reply whose plan is missing or blank before
     * converting it with toBillingEntitlement.
     */
    suspend fun profileEntitlement(
        baseUrl: String,
        account: AccountIdentity
    ): BillingEntitlement = withContext(Dispatchers.IO) {
        val json = requestJson("GET", baseUrl, "/entitlements", null, account.accessToken)
        if (optStringOrNull(json, "plan").isNullOrBlank()) {
            error("Entitlement plan unavailable")
        }
        json.toBillingEntitlement()
    }

    suspend fun billingOverview(
        baseUrl: String,
        account: AccountIdentity
    ): BillingOverview = withContext(Dispatchers.IO) {
        // Products and entitlements are fetched one after the other, and the plan check runs only
        // after both requests have returned.
        val productsJson = requestJson("GET", baseUrl, "/billing/products", null, account.accessToken)
        val entitlementJson = requestJson("GET", baseUrl, "/entitlements", null, account.accessToken)
        if (optStringOrNull(entitlementJson, "plan").isNullOrBlank()) {
            error("Entitlement plan unavailable")
        }
        toBillingOverview(productsJson, entitlementJson)
    }

    /**
     * Creates an order for one product; the request is built by the top-level createBillingOrder
     * helper, which posts to /billing/orders.
     */
    suspend fun createBillingOrder(
        baseUrl: String,
        account: AccountIdentity,
        productId: String,
        clientRequestId: String
    ): BillingOrderResult = withContext(Dispatchers.IO) {
        createBillingOrder(productId, clientRequestId, this@RuntimeClient, baseUrl, account)
    }

    /**
     * The order id is URL-encoded, so characters such as '/' stay inside a single path segment.
     */
    suspend fun billingOrder(baseUrl: String, account: AccountIdentity, orderId: String): BillingOrderResult =
        withContext(Dispatchers.IO) {
            toBillingOrderResult(
                requestJson(
                    method = "GET",
                    baseUrl = baseUrl,
                    path = "/billing/orders/${encode(orderId)}",
                    accessToken = account.accessToken,
                ),
            )
        }

    /**
     * Sends an empty JSONObject, so requestJson marks the connection for output, sets the JSON
     * content type and writes "{}" as the body.
     */
    suspend fun reconcileBillingOrder(baseUrl: String, account: AccountIdentity, orderId: String): BillingOrderResult =
        withContext(Dispatchers.IO) {
            toBillingOrderResult(
                requestJson(
                    method = "POST",
                    baseUrl = baseUrl,
                    path = "/billing/orders/${encode(orderId)}/reconcile",
                    body = JSONObject(),
                    accessToken = account.accessToken,
                ),
            )
        }

    /**
     * Builds the result here instead of through toBillingOrderResult. The error fields are always
     * false or null, ok is false when the reply has no "ok" key, and entitlement is set only when
     * the reply holds an "entitlement" object.
     */
    suspend fun restoreBillingPurchases(baseUrl: String, account: AccountIdentity): BillingOrderResult =
        withContext(Dispatchers.IO) {
            val json = requestJson(
                method = "POST",
                baseUrl = baseUrl,
                path = "/billing/restore",
                body = JSONObject(),
                accessToken = account.accessToken,
            )
            BillingOrderResult(
                ok = json.optBoolean("ok", false),
                dryRun = false,
                requiresReconcile = false,
                order = null,
                payParameters = null,
                entitlement = json.optJSONObject("entitlement")?.toBillingEntitlement(),
            )
        }

    /**
     * Reads the release from several key spellings and takes the first one present in each group.
     * A 404 becomes fallbackAndroidReleaseInfo(), and every other HTTP error is rethrown.
     */
    suspend fun latestAndroidRelease(baseUrl: String): AndroidReleaseInfo = withContext(Dispatchers.IO) {
        try {
            val json = requestJson("GET", baseUrl, "/android/releases/latest")
            // Falls back to an empty string, which makes the derived ok flag false when the reply
            // has no "ok" key.
            val versionName = json.optStringOrNull("version_name")
                ?: json.optStringOrNull("versionName")
                ?: json.optStringOrNull("latest_version")
                ?: json.optStringOrNull("latestVersion")
                ?: ""
            val versionCode = json.optIntOrNull("version_code")
                ?: json.optIntOrNull("versionCode")
                ?: json.optIntOrNull("latest_version_code")
                ?: json.optIntOrNull("latestVersionCode")
                ?: 0
            AndroidReleaseInfo(
                ok = json.optBoolean("ok", versionName.isNotBlank() && versionCode > 0),
                versionName = versionName,
                versionCode = versionCode,
                apkUrl = json.optStringOrNull("apk_url")
                    ?: json.optStringOrNull("apkUrl")
                    ?: json.optStringOrNull("download_url")
                    ?: json.optStringOrNull("downloadUrl")
                    ?: "",
                sha256 = json.optStringOrNull("sha256") ?: json.optStringOrNull("sha256_hash") ?: "",
                publishedAt = json.optStringOrNull("published_at")
                    ?: json.optStringOrNull("publishedAt")
                    ?: json.optStringOrNull("updated_at")
                    ?: json.optStringOrNull("updatedAt")
                    ?: "",
                forceUpdate = json.optBoolean("force_update", json.optBoolean("forceUpdate", false)),
                releaseNotes = json.optJSONArray("release_notes").toStringValues()
                    .ifEmpty { json.optJSONArray("releaseNotes").toStringValues() },
                downloadPageUrl = json.optStringOrNull("download_page_url")
                    ?: json.optStringOrNull("downloadPageUrl")
                    ?: "",
            )
        } catch (err: RuntimeHttpException) {
            // Only "not found" maps to the fallback; network and server errors still reach the
            // caller.
            if (err.statusCode != 404) throw err
            fallbackAndroidReleaseInfo()
        }
    }

    /**
     * Runs the phone side of a QR login: it creates a confirmation, polls its status every two
     * seconds and approves it when the server allows. Once approved, it reports whether the local
     * desktop integration is active.
     */
    suspend fun approveQrLogin(
        baseUrl: String,
        payload: QrLoginPayload,
        account: AccountIdentity,
        androidDeviceId: String,
        androidDeviceName: String,
    ): QrLoginApproveResult = withContext(Dispatchers.IO) {
        /**
         * account_name and user_id both carry userId. The access token goes in the body as well as in
         * the request's token argument.
         */
        val body = JSONObject()
            .put("nonce", payload.nonce)
            .put("account_name", account.userId)
            .put("user_id", account.userId)
            .put("memory_scope", account.memoryScope)
            .put("access_token", account.accessToken)
            .put("app_session_id", account.sessionId)
            .put("approver_device_id", androidDeviceId)
            .put("approver_device_name", androidDeviceName)
            .put("approver_platform", "android")
            .put("privacy_mode", "cloud_sync")
            .put("data_class", "P3_telemetry")

        val json = requestJson(
            "POST",
            baseUrl,
            "/auth/qr-login/${encode(payload.sessionId)}/approve",
            body,
            account.accessToken,
        )

        val session = json.optJSONObject("session")
        val accountData = json.optJSONObject("account")
        /**
         * Device info may sit at the top level or inside session; the top level wins.
         */
        val device = json.optJSONObject("device") ?: session?.optJSONObject("device")
        /**
         * Each field falls back: status from session, then the root; account name to the caller's
         * userId; device name to the one in the QR payload. Only status can end up null.
         */
        QrLoginApproveResult(
            ok = json.optBoolean("ok", false),
            status = session?.let { optStringOrNull(it, "status") } ?: optStringOrNull(json, "status"),
            accountName = accountData?.let { optStringOrNull(it, "account_name") } ?: account.userId,
            deviceName = device?.let { optStringOrNull(it, "device_name") } ?: payload.requestDeviceName,
        )
    }

    /**
     * Runs one blocking HTTP exchange and returns the parsed JSON object. JSONObject throws
     * JSONException when a 2xx body is not a JSON object.
     */
    internal fun requestJson(
        method: String,
        baseUrl: String,
        path: String,
        body: JSONObject? = null,
        accessToken: String? = null,
        connectTimeoutMs: Int = 8_000,
        readTimeoutMs: Int = 25_000,
    ): JSONObject {
        // Read once so every checkRequestAllowed call below gets the same value, even if the field
        // changes mid-request.
        val generation = cancellationGeneration
        // Checks are placed before connecting, before writing the body, before reading the
        // response and before parsing.
        checkRequestAllowed(generation)
        val endpoint = "${normalizeBaseUrl(baseUrl)}$path"
        val connection = trackedConnection(endpoint, method)
        try {
            connection.requestMethod = method
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.setRequestProperty("Accept", "application/json")
            // A null or blank token sends no Authorization header at all, rather than an empty
            // bearer value.
            if (!accessToken.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $accessToken")
            }
            if (body != null) {
                // Output is enabled only when there is a body, so GET requests never open the
                // output stream.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                checkRequestAllowed(generation)
                connection.outputStream.use { output ->
                    output.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }
            checkRequestAllowed(generation)
            // Reading responseCode sends the request and waits for the status line, bounded by the
            // timeouts set above.
            val status = connection.responseCode
            // Error responses carry their body on the error stream when the server sends one.
            val text = if (status in 200..299) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                (connection.errorStream ?: runCatching { connection.inputStream }.getOrNull())
                    ?.bufferedReader()
                    ?.use { it.readText() }
                    .orEmpty()
            }
            checkRequestAllowed(generation)
            // Any status outside 200..299 throws with the status and the raw body text;
            // latestAndroidRelease depends on this to detect 404.
            if (connection.responseCode !in 200..299) throw RuntimeHttpException(connection.responseCode, text)
            return JSONObject(text)
        } finally {
            // Runs on success, on HTTP errors and on failed checks alike, so no connection stays
            // in activeConnections.
            activeConnections.remove(connection)
            connection.disconnect()
        }
    }

    /**
     * Surrounding whitespace and every trailing slash are removed, so a base ending in "//" still
     * joins "/billing/restore" with a single slash.
     */
    private fun normalizeBaseUrl(baseUrl: String): String = baseUrl.trim().trimEnd('/')

    /**
     * Adds the account's three scope values as a query string. Keys and values are form-encoded,
     * so a session id "a b" becomes "session_id=a+b". The path must not already contain a query,
     * because '?' is appended unconditionally.
     */
    internal fun scopedPath(path: String, account: AccountIdentity): String {
        val query = listOf(
            "session_id" to account.sessionId,
            "user_id" to account.userId,
            "memory_scope" to account.memoryScope,
        ).joinToString("&") { (key, value) -> "${encode(key)}=${encode(value)}" }
        return "$path?$query"
    }

    /**
     * Form encoding turns a space into '+' and a '/' into "%2F".
     */
    internal fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * Builds a one-line confirmation text for a tool execution. Reminder tools get a specific
     * wording, and any other tool gets "Confirm" with its name, or "action" when no toolName is
     * given.
     */
    private fun buildConfirmationSummary(execution: JSONObject, result: JSONObject): String {
        val toolName = execution.optStringOrNull("toolName") ?: "action"
        if (toolName == "reminder_update") {
            // An update falls back to previous_topic and then to a generic phrase, so the text is
            // never empty.
            val topic = result.optStringOrNull("topic")
                ?: result.optStringOrNull("previous_topic")
                ?: uiText("这条提醒", "this reminder")
            val dueAt = result.optStringOrNull("due_at")
            return if (dueAt != null) {
                uiText(
                    "修改提醒：$topic - ${formatRuntimeTime(dueAt)}",
                    "Update reminder: $topic - ${formatRuntimeTime(dueAt)}",
                )
            } else {
                uiText("修改提醒：$topic", "Update reminder: $topic")
            }
        }
        if (toolName == "reminder") {
            // A new reminder falls back to "item" instead; for toolName "reminder" with item
            // "call" and no due_at, the English text is "Create reminder: call".
            val topic = result.optStringOrNull("topic")
                ?: result.optStringOrNull("item")
                ?: uiText("这条提醒", "this reminder")
            val dueAt = result.optStringOrNull("due_at")
            return if (dueAt != null) {
                uiText(
                    "创建提醒：$topic - ${formatRuntimeTime(dueAt)}",
                    "Create reminder: $topic - ${formatRuntimeTime(dueAt)}",
                )
            } else {
                uiText("创建提醒：$topic", "Create reminder: $topic")
            }
        }
        return uiText("确认 $toolName", "Confirm $toolName")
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
