/*
 * Talks to a runtime HTTP service from coroutines, doing every call on Dispatchers.IO through
 * requestJson with the account's access token. One path records daily engagement and returns the
 * raw reply. Another reads the engagement summary, ledger and rules and maps them to UI models,
 * filling in defaults for absent fields. The main path sends a user message to /respond:
 * buildRespondBody assembles the request, and parseRespondPayload turns the reply into a
 * RuntimeResponse. The client request id is shared by both steps, so it ends up in the body and
 * serves as the fallback correlation id.
 */
package com.obtenor.android

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class RuntimeClient {
    private companion object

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
            token = account.accessToken,
        )
        val ledger = requestJson(
            "GET",
            baseUrl,
            scopedPath("/engagement/ledger", account) + "&limit=20",
            token = account.accessToken,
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
                    token = account.accessToken,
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
            pointsBalance = points?.optInt("balance", 0) ?: 0,
            pointsExpiringSoon = points?.optInt("expiring_soon", 0) ?: 0,
            nextExpiryAt = points?.let { optStringOrNull(it, "next_expiry_at") },
            dailyEarned = daily?.optInt("earned", 0) ?: 0,
            dailyLimit = daily?.optInt("limit", 10) ?: 10,
            weeklyEarned = weekly?.optInt("earned", 0) ?: 0,
            weeklyLimit = weekly?.optInt("limit", 60) ?: 60,
            streakCurrentDays = streak?.optInt("current_days", 0) ?: 0,
            streakWeeklyProgress = streak?.optInt("weekly_progress", 0) ?: 0,
            streakWeeklyTarget = streak?.optInt("weekly_target", 7) ?: 7,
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
                version = executionResult.optInt("version", executionResult.optInt("expected_version", 0))
                    .takeIf { it > 0 },
            )
        } else {
            null
        }
        val llm = json.optJSONObject("llm")
        val latency = json.optJSONObject("latency")
        val interactionEnvelope = conversationInteractionEnvelope(json)
        // A missing responseText yields a fallback message instead of an error.
        val responseText = optStringOrNull(json, "responseText")
            ?: uiText("Service returned an empty response.", "Service returned an empty response.")
        // Latency fields default to -1 and are then filtered, so a missing key and a negative
        // value both become null. For example, status_first_sent_ms of -5 becomes null.
        return RuntimeResponse(
            responseText = responseText,
            conversationInteractionEnvelope = interactionEnvelope,
            navigationActions = toNavigationDestinations(json.optJSONArray("navigation_actions")),
            taskId = taskRoute?.let { optStringOrNull(it, "taskId") },
            pendingConfirmation = pendingConfirmation,
            correlationId = optStringOrNull(json, "request_id") ?: clientRequestId,
            statusFirstSentMs = latency?.optLong("status_first_sent_ms", -1L)?.takeIf { it >= 0L },
            readableFirstSentMs = latency?.optLong("readable_first_sent_ms", -1L)?.takeIf { it >= 0L },
            responseCompletedMs = latency?.optLong("response_completed_ms", -1L)?.takeIf { it >= 0L },
            llmUsed = llm?.optBoolean("used"),
            llmReason = llm?.let { optStringOrNull(it, "reason") },
            llmModel = llm?.let { optStringOrNull(it, "model") ?: optStringOrNull(it, "configuredModel") },
            llmBaseUrl = llm?.let { optStringOrNull(it, "baseUrl") ?: optStringOrNull(it, "configuredBaseUrl") },
            llmMode = llm?.let { optStringOrNull(it, "configuredMode") },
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
                            sourceIndex = index,
                        ).takeIf { it.text.isNotBlank() }
                    }
                }
                .orEmpty(),
            turnSlotRefs = toTurnSlotRefs(json.optJSONObject("slot_refs")),
            savedMessageIds = json.optJSONObject("conversation")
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
            token = account.accessToken,
            timeoutMs = 90_000,
        )
        checkRequestAllowed()
        parseRespondPayload(json, clientRequestId)
    }

}
