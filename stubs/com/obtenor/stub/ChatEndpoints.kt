/*
 * Chat endpoints of the runtime server replacement: POST /respond and POST /respond/stream (the
 * same answer as server-sent events: status → delta* → segment → done), GET /conversation-sessions,
 * GET /conversation-sessions/{id}/messages and POST /conversation-sessions/{id}/messages/backfill.
 * Session and message times are epoch milliseconds (created_at, updated_at).
 * Each turn stores the user message and the reply in the conversation session; a repeated
 * client_request_id gets the stored answer back. Replies come from ReplyStandIn (llm.used=false).
 */
package com.obtenor.stub

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

private const val MAX_MESSAGE_CHARS = 4000
private const val BACKFILL_BATCH = 20

/** Replies a guest gets in total before /respond answers 429 guest_quota_exceeded. */
private const val GUEST_REPLY_LIMIT = 10
private val SELF_STATEMENT = Regex("^(我(很|也|一直|最)?(喜欢|爱|讨厌|是|在|有|住|叫)|i (really )?(like|love|hate|am|work|live|have)\\b|my )", RegexOption.IGNORE_CASE)

internal fun StubServer.chatEndpoints() {
    route("POST", "/respond") { call -> ok(respond(call)) }

    route("POST", "/respond/stream") { call ->
        if (!call.config.streamEndpointAvailable) throw ApiError(404, "not_found")
        val payload = respond(call)
        val text = payload.getString("responseText")
        val events = mutableListOf<Pair<String, JSONObject>>()
        events += "status" to JSONObject().put("stage", "accepted")
        events += "status" to JSONObject().put("stage", "safety_checking")
        // Each delta carries the text so far: the app shows it as the preview.
        previewCuts(text).forEach { cut -> events += "delta" to JSONObject().put("text", text.substring(0, cut)) }
        events += "segment" to JSONObject().put("index", 0).put("kind", "primary")
        events += "status" to JSONObject().put("stage", "completed")
        // done: the /respond payload, with the diagnostic fields under "metadata".
        val done = JSONObject(payload.toString())
        val metadata = JSONObject()
        listOf("latency", "llm", "slot_refs").forEach { key -> done.remove(key)?.let { metadata.put(key, it) } }
        done.put("metadata", metadata)
        events += "done" to done
        Reply.Events(events, call.config.streamGapMs)
    }

    route("GET", "/conversation-sessions") { call ->
        val user = call.scopedOwner()
        val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: 10
        val items = JSONArray()
        user.sessions.values.filter { it.messages.isNotEmpty() }
            .sortedByDescending { it.updatedAt }
            .take(limit)
            .forEach { session ->
                val last = session.messages.last()
                items.put(
                    JSONObject()
                        .put("id", session.id)
                        .put("title", session.title)
                        .put("created_at", session.createdAt.toEpochMilli())
                        .put("updated_at", session.updatedAt.toEpochMilli())
                        .put("message_count", session.messages.size)
                        .put("last_message_preview", last.text.take(80))
                )
            }
        ok(JSONObject().put("items", items))
    }

    route("GET", "/conversation-sessions/{id}/messages") { call ->
        val user = call.scopedOwner()
        val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 300) ?: 80
        // A conversation the server has not seen yet simply has no messages.
        val session = user.sessions[call.param("id")]
        val messages = JSONArray()
        session?.messages?.takeLast(limit)?.forEach { messages.put(messageJson(it)) }
        ok(JSONObject().put("session_id", call.param("id")).put("messages", messages))
    }

    route("POST", "/conversation-sessions/{id}/messages/backfill") { call ->
        val user = call.bodyOwner()
        val sessionId = call.param("id")
        if (call.str("session_id") != sessionId) throw ApiError(400, "session_id_mismatch")
        val incoming = call.body.optJSONArray("messages") ?: throw ApiError(400, "messages_required")
        if (incoming.length() > BACKFILL_BATCH) throw ApiError(400, "too_many_messages")
        val state = call.state
        val session = user.session(sessionId, state.now())
        var saved = 0
        var skipped = 0
        for (index in 0 until incoming.length()) {
            val item = incoming.optJSONObject(index) ?: throw ApiError(400, "invalid_message")
            val turnId = item.optString("turn_id", "").trim()
            val role = item.optString("role", "")
            val content = item.optString("content", "").trim()
            if (turnId.isEmpty() || role !in setOf("user", "assistant") || content.isEmpty()) {
                throw ApiError(400, "invalid_message")
            }
            if (session.messages.any { it.backfillId == turnId }) {
                skipped += 1
                continue
            }
            val createdAt = runCatching { Instant.parse(item.optString("created_at")) }.getOrElse { state.now() }
            session.messages += ChatMessage(state.nextId("msg"), role, content, createdAt, backfillId = turnId)
            saved += 1
        }
        session.messages.sortBy { it.createdAt }
        if (session.messages.isNotEmpty()) session.updatedAt = maxOf(session.updatedAt, session.messages.last().createdAt)
        ok(JSONObject().put("session_id", sessionId).put("saved", saved).put("skipped", skipped))
    }
}

/** "I like …", "我是 …", or a first-person sentence about work, family, health or likes. */
private fun isAboutUser(message: String): Boolean =
    SELF_STATEMENT.containsMatchIn(message) ||
        (Regex("^(我|i |my )", RegexOption.IGNORE_CASE).containsMatchIn(message) && classifyMemory(message) != "profile")

/** Replies /respond produced for [user] today. */
private fun repliesToday(call: StubCall, user: StubUser): Int {
    val today = call.state.today()
    return user.sessions.values.sumOf { session ->
        session.messages.count { it.role == "assistant" && it.requestId != null && day(it.createdAt) == today }
    }
}

/** Prefix lengths for the stream's previews: about a third, two thirds and all of the text. */
private fun previewCuts(text: String): List<Int> =
    listOf(text.length / 3, text.length * 2 / 3, text.length).filter { it > 0 }.distinct()

private fun messageJson(message: ChatMessage): JSONObject {
    val json = JSONObject()
        .put("id", message.id)
        .put("role", message.role)
        .put("text", message.text)
        .put("content", message.text)
        .put("created_at", message.createdAt.toEpochMilli())
        .put("runtime_bubble_index", message.bubbleIndex)
    message.requestId?.let { json.put("runtime_request_id", it) }
    message.backfillId?.let { json.put("legacy_backfill_id", it) }
    if (message.navigationActions.isNotEmpty()) json.put("navigation_actions", navigationJson(message.navigationActions))
    return json
}

private fun navigationJson(keys: List<String>): JSONArray = JSONArray().apply {
    keys.forEach { put(JSONObject().put("type", "navigate").put("version", 1).put("destination", it)) }
}

/** One chat turn: checks, idempotency, the stand-in reply, storage; returns the /respond payload. */
private fun respond(call: StubCall): JSONObject {
    val started = System.nanoTime()
    val user = call.bodyOwner()
    val body = call.body
    val message = call.str("user_message")
    if (message.isEmpty()) throw ApiError(400, "message_required")
    if (message.length > MAX_MESSAGE_CHARS) throw ApiError(400, "message_too_long")
    val state = call.state
    val clientRequestId = call.str("client_request_id").ifBlank { state.nextId("client") }
    user.responsesByClientRequest[clientRequestId]?.let { return JSONObject(it.toString()) }

    val probe = call.str("diagnostic_probe")
    if (user.guest) {
        if (probe.isEmpty() && user.guestRepliesUsed >= GUEST_REPLY_LIMIT) {
            throw ApiError(429, "guest_quota_exceeded", JSONObject().put("guest_remaining_replies", 0))
        }
    } else if (probe.isEmpty() && repliesToday(call, user) >= FREE_PLAN_LIMITS.getValue("daily_chat_replies") +
        benefitUnitsUsedToday(call, user, "chat") && !consumeBenefitUnit(call, user, "chat")
    ) {
        // Past the free plan's daily replies, a redeemed extra-replies unit is used, if one is left.
        throw ApiError(429, "quota_exceeded", JSONObject().put("quota", "daily_chat_replies"))
    }

    val requestId = state.nextId("req")
    val llm = JSONObject()
        .put("used", false)
        .put("reason", "stub_rule_based_reply")
        .put("configuredMode", "rule_based")
        .put("apiKeyConfigured", false)
    if (probe.isNotEmpty()) {
        // A diagnostic probe is answered but nothing is stored.
        return JSONObject()
            .put("responseText", "Probe \"$probe\" answered by the rule-based replier; no language model is configured.")
            .put("request_id", requestId)
            .put("taskRoute", JSONObject().put("taskId", "diagnostic_probe"))
            .put("llm", llm)
    }

    val sessionId = call.str("session_id")
    val session = user.session(sessionId, state.now())
    // A guest's display name comes with each turn; the reply greets them by it.
    if (user.guest) {
        body.optJSONObject("guest_profile")?.let { profile ->
            if (!profile.isNull("display_name")) profile.optString("display_name").trim().ifBlank { null }?.let { user.displayName = it }
        }
    }
    val allowed = body.optJSONObject("navigation_capabilities")?.optJSONArray("destinations")
        ?.let { array -> (0 until array.length()).map { array.optString(it) }.toSet() }
        .orEmpty()
    var plan = ReplyStandIn.compose(user, session, message, body.optJSONArray("turn_history"), body.optJSONObject("context"), allowed, state.now())

    // A planning request opens a conversation interaction when the policy enables them.
    val interaction = if (!user.guest && call.config.conversationInteractionsEnabled && plan.proposal == null) {
        planningTopic(message)?.let { openInteraction(call, user, sessionId, it) }
    } else {
        null
    }
    if (interaction != null) {
        plan = PlannedReply(
            if (ReplyStandIn.isEnglish(message)) "Let's plan \"${interaction.topic}\" together. Pick a pace and a date in the card below."
            else "好的，我们一起规划「${interaction.topic}」。请在下面的卡片里选节奏和日期。",
            "conversation_interaction", "plan",
        )
    }
    // A weather question with the app's coarse location is answered from the weather stand-in's card.
    val weather = if (interaction == null && plan.proposal == null) WeatherStandIn.card(message, body.optJSONObject("context"), state.now()) else null
    if (weather != null) {
        val today = weather.getJSONArray("days").getJSONObject(0)
        val place = weather.getJSONObject("location").getString("name")
        plan = PlannedReply(
            if (ReplyStandIn.isEnglish(message)) "Near $place: ${today.getString("condition").replace('_', ' ')}, ${today.getInt("temperature_min")}–${today.getInt("temperature_max")}°C."
            else "$place 附近：${today.getString("condition")}，${today.getInt("temperature_min")}–${today.getInt("temperature_max")}°C。",
            "weather", "weather_forecast",
        )
    }
    val userMessage = ChatMessage(state.nextId("msg"), "user", message, state.now(), requestId = requestId)
    val replyMessage = ChatMessage(
        state.nextId("msg"), "assistant", plan.text, state.now(),
        requestId = requestId, bubbleIndex = 0, navigationActions = listOfNotNull(plan.navigation),
    )
    session.messages += userMessage
    session.messages += replyMessage
    session.updatedAt = replyMessage.createdAt
    if (user.guest && plan.taskId != "app_navigation") user.guestRepliesUsed += 1
    // A proposed reminder or goal becomes a pending record; /confirm turns it into the real one.
    val execution = plan.proposal?.takeIf { !user.guest }?.let { proposal ->
        val pending = PendingAction(state.nextId(proposal.kind), proposal.kind, proposal.topic, proposal.dueAt, sessionId, state.now())
        user.pendingActions += pending
        val result = JSONObject()
            .put("record_id", pending.recordId)
            .put("interaction_id", pending.recordId)
            .put("version", pending.version)
            .put("topic", pending.topic)
            .put("item", pending.topic)
        pending.dueAt?.let { result.put("due_at", it.toString()) }
        JSONObject().put("toolName", proposal.kind).put("requiresConfirmation", true).put("result", result)
    }

    // A statement about the user becomes a memory review the user can accept later.
    val memoryReview = if (!user.guest && body.optBoolean("memory_allowed", true) && plan.proposal == null &&
        isAboutUser(message.trim()) && !message.trim().endsWith("?") && !message.trim().endsWith("？")
    ) {
        addMemoryReview(call, user, message.trim(), userMessage.id, evidence = message.trim())
    } else {
        null
    }
    val elapsedMs = (System.nanoTime() - started) / 1_000_000
    val payload = JSONObject()
        .put("responseText", plan.text)
        .put("request_id", requestId)
        .put("client_request_id", clientRequestId)
        .put("taskRoute", JSONObject().put("taskId", plan.taskId))
        .put("response_segments", JSONArray().put(JSONObject().put("text", plan.text).put("intent", plan.intent).put("kind", "primary")))
        .put("navigation_actions", navigationJson(listOfNotNull(plan.navigation)))
        .put("conversation", JSONObject().put("session_id", sessionId).put("saved_message_ids", JSONArray().put(userMessage.id).put(replyMessage.id)))
        .put("slot_refs", JSONObject().put("task_id", plan.taskId).put("intent", plan.intent))
        .put("latency", JSONObject().put("status_first_sent_ms", 0).put("readable_first_sent_ms", elapsedMs).put("response_completed_ms", elapsedMs))
        .put("llm", llm)
    execution?.let { payload.put("execution", it) }
    weather?.let { payload.put("weather_card", it) }
    interaction?.let { opened ->
        val wrapped = envelope(call, opened)
        payload.put("interaction", wrapped.getJSONObject("interaction")).put("ui_view", wrapped.getJSONObject("ui_view"))
    }
    memoryReview?.let { payload.put("memory", JSONObject().put("pending_review_id", it.id)) }
    if (user.guest) {
        payload.put("guest_remaining_replies", (GUEST_REPLY_LIMIT - user.guestRepliesUsed).coerceAtLeast(0))
    }
    user.responsesByClientRequest[clientRequestId] = JSONObject(payload.toString())
    return payload
}
