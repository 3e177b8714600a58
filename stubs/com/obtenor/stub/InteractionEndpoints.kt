/*
 * Conversation interactions of the runtime server replacement: a planning form that a chat turn
 * ("帮我计划…", "help me plan …") opens when StubConfig.conversationInteractionsEnabled is set.
 * It collects a goal, a pace and an optional date, offers up to three proposals built from the
 * answers, and on confirm stores a goal; direct_answer (sent with no answers) closes it with a
 * first step, said in its chat. Versions are optimistic (409 interaction_version_conflict with the
 * current interaction), actions are idempotent per idempotency_key. Endpoints:
 * GET /conversation-interactions, GET /conversation-interactions/{id},
 * POST /conversation-interactions/{id}/actions. With interactions disabled they answer 404.
 */
package com.obtenor.stub

import java.time.Duration
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

private const val INTERACTION_DAYS = 7L
private val PACES = linkedMapOf("light" to ("轻松" to 10), "steady" to ("稳定" to 30), "intense" to ("冲刺" to 60))
private val PLAN_REQUEST = Regex("(?:帮我|帮忙)(?:计划|规划|安排)(.*)|help me plan (.+)|plan (?:my |a )?(.+)", RegexOption.IGNORE_CASE)

/** The topic of a planning request in [message], or null when it is not one. */
internal fun planningTopic(message: String): String? =
    PLAN_REQUEST.find(message.trim())?.groupValues?.drop(1)?.firstOrNull { it.isNotBlank() }
        ?.trim()?.trimEnd('。', '.', '!', '！', '?', '？')?.ifBlank { null }

/** Opens a planning interaction in [sessionId] for [topic]. */
internal fun openInteraction(call: StubCall, user: StubUser, sessionId: String, topic: String): Interaction {
    val now = call.state.now()
    val interaction = Interaction(call.state.nextId("interaction"), sessionId, topic, now, now.plus(Duration.ofDays(INTERACTION_DAYS)))
    interaction.answers.put("goal", topic)
    user.interactions += interaction
    return interaction
}

internal fun StubServer.interactionEndpoints() {
    route("GET", "/conversation-interactions") { call ->
        val user = call.interactionUser()
        val list = JSONArray()
        user.interactions.asReversed().forEach { list.put(snapshotJson(call, it)) }
        ok(JSONObject().put("interactions", list))
    }

    route("GET", "/conversation-interactions/{id}") { call ->
        val user = call.interactionUser()
        val interaction = user.interactions.firstOrNull { it.id == call.param("id") } ?: throw ApiError(404, "interaction_not_found")
        ok(envelope(call, interaction))
    }

    route("POST", "/conversation-interactions/{id}/actions") { call ->
        val user = call.interactionUser()
        if (call.str("user_id").isNotEmpty() && call.str("user_id") != user.userId) throw ApiError(403, "scope_mismatch")
        val interaction = user.interactions.firstOrNull { it.id == call.param("id") } ?: throw ApiError(404, "interaction_not_found")
        val key = call.requireStr("idempotency_key")
        user.interactionReplies["${interaction.id}|$key"]?.let { return@route ok(JSONObject(it.toString())) }
        val action = call.requireStr("action", "action_required")
        if (call.body.optInt("expected_version", -1) != interaction.version) {
            throw ApiError(409, "interaction_version_conflict", envelope(call, interaction))
        }
        refreshExpiry(call, interaction)
        if (interaction.status in setOf("completed", "cancelled", "expired")) {
            throw ApiError(409, "interaction_closed", envelope(call, interaction))
        }
        if (action !in allowedActions(interaction)) throw ApiError(409, "interaction_action_not_allowed", envelope(call, interaction))
        val text = applyAction(call, user, interaction, action)
        interaction.version += 1
        interaction.updatedAt = call.state.now()
        val body = envelope(call, interaction).put("ok", true).put("responseText", text)
        user.interactionReplies["${interaction.id}|$key"] = JSONObject(body.toString())
        ok(body)
    }
}

/** The token's user; every interaction endpoint answers 404 while interactions are disabled. */
private fun StubCall.interactionUser(): StubUser {
    val user = requireUser()
    if (!config.conversationInteractionsEnabled) throw ApiError(404, "conversation_interactions_disabled")
    return user
}

private fun refreshExpiry(call: StubCall, interaction: Interaction) {
    if (!interaction.expiresAt.isAfter(call.state.now()) && interaction.status !in setOf("completed", "cancelled")) {
        interaction.status = "expired"
    }
}

private fun complete(interaction: Interaction): Boolean =
    interaction.answers.optString("goal").isNotBlank() && interaction.answers.optString("pace") in PACES

private fun applyAction(call: StubCall, user: StubUser, interaction: Interaction, action: String): String {
    val answers = call.body.optJSONObject("answers")
    when (action) {
        "direct_answer" -> {
            val now = call.state.now()
            val text = firstStep(interaction.answers.optString("goal"))
            // The reply is said in the draft's chat, whose messages the app reloads after the action.
            val session = user.session(interaction.sessionId, now)
            session.messages += ChatMessage(call.state.nextId("msg"), "assistant", text, now)
            session.updatedAt = now
            interaction.status = "completed"
            return text
        }
        "answer" -> {
            val given = answers ?: throw ApiError(400, "answers_required")
            given.keys().forEach { field ->
                val value = given.opt(field)
                when (field) {
                    "goal", "text" -> interaction.answers.put("goal", given.optString(field).trim().take(120))
                    "pace" -> if (value.toString() in PACES) interaction.answers.put("pace", value.toString()) else throw ApiError(400, "invalid_answer")
                    "deadline" -> {
                        val date = given.optString(field).trim()
                        if (date.isNotEmpty() && runCatching { LocalDate.parse(date) }.isFailure) throw ApiError(400, "invalid_answer")
                        interaction.answers.put("deadline", date)
                    }
                    else -> throw ApiError(400, "unknown_field")
                }
            }
            interaction.status = if (complete(interaction)) "ready" else "collecting"
            return if (interaction.status == "ready") "好的，我按你的回答准备了几个方案，选一个后确认即可。" else "收到，还差一点信息。"
        }
        "edit" -> {
            interaction.status = "collecting"
            interaction.selectedProposalId = null
            return "可以修改回答了。"
        }
        "select_proposal" -> {
            val id = call.requireStr("proposal_id")
            if (proposals(interaction).none { it.first == id }) throw ApiError(400, "proposal_not_found")
            interaction.selectedProposalId = id
            return "已选择方案。"
        }
        "pause" -> {
            interaction.status = "paused"
            return "先暂停，随时可以继续。"
        }
        "resume" -> {
            interaction.status = if (complete(interaction)) "ready" else "collecting"
            return "继续吧。"
        }
        "cancel" -> {
            interaction.status = "cancelled"
            return "已取消这个计划。"
        }
        "confirm" -> {
            val chosen = proposals(interaction).firstOrNull { it.first == interaction.selectedProposalId } ?: proposals(interaction).first()
            val now = call.state.now()
            val goal = GoalRecord(
                call.state.nextId("goal"), interaction.sessionId, interaction.answers.optString("goal"),
                interaction.answers.optString("goal"), chosen.second, "active", now, now,
            )
            interaction.answers.optString("deadline").ifBlank { null }?.let { goal.nextCheckinAt = "${it}T09:00:00Z" }
            user.goals += goal
            interaction.status = "completed"
            interaction.resultRef = JSONObject().put("type", "goal").put("id", goal.id)
            return "已保存为目标「${goal.title}」，下一步：${chosen.second}。"
        }
        else -> throw ApiError(400, "invalid_interaction_action")
    }
}

/** Up to three proposals built from the answers: (id, title, content). */
private fun proposals(interaction: Interaction): List<Triple<String, String, String>> {
    if (!complete(interaction)) return emptyList()
    val goal = interaction.answers.optString("goal")
    val (paceLabel, minutes) = PACES.getValue(interaction.answers.optString("pace"))
    val deadline = interaction.answers.optString("deadline").ifBlank { null }
    return listOf(
        Triple("daily", "每天 $minutes 分钟", "为「$goal」每天留出 $minutes 分钟（${paceLabel}节奏）${deadline?.let { "，$it 前完成" } ?: ""}。"),
        Triple("weekly", "每周三次，每次 ${minutes * 2} 分钟", "把「$goal」集中在每周三次，每次 ${minutes * 2} 分钟。"),
        Triple("first_step", "先做第一小步", firstStep(goal)),
    )
}

private fun firstStep(goal: String) = "今天先为「$goal」完成一个 5 分钟能做完的小步骤，明天再定节奏。"

private fun allowedActions(interaction: Interaction): List<String> = when (interaction.status) {
    "collecting" -> listOf("answer", "direct_answer", "pause", "cancel")
    "ready" -> listOf("select_proposal", "confirm", "edit", "pause", "cancel")
    "paused" -> listOf("resume", "cancel", "direct_answer")
    else -> emptyList()
}

internal fun snapshotJson(call: StubCall, interaction: Interaction): JSONObject {
    refreshExpiry(call, interaction)
    val ready = interaction.status == "ready" || interaction.status == "completed"
    val fields = JSONArray()
    if (!ready) {
        fields.put(JSONObject().put("id", "goal").put("label", "想达成什么").put("type", "text").put("required", true))
        fields.put(
            JSONObject().put("id", "pace").put("label", "节奏").put("type", "single_choice").put("required", true)
                .put("options", JSONArray().apply { PACES.forEach { (id, pace) -> put(JSONObject().put("id", id).put("label", pace.first)) } })
        )
        fields.put(JSONObject().put("id", "deadline").put("label", "希望完成日期").put("type", "date").put("required", false))
    }
    val proposalArray = JSONArray()
    proposals(interaction).forEach { (id, title, content) -> proposalArray.put(JSONObject().put("id", id).put("title", title).put("content", content)) }
    val summary = if (complete(interaction)) {
        val (pace, _) = PACES.getValue(interaction.answers.optString("pace"))
        "目标：${interaction.answers.optString("goal")}；节奏：$pace" +
            (interaction.answers.optString("deadline").ifBlank { null }?.let { "；截止：$it" } ?: "")
    } else {
        ""
    }
    val json = JSONObject()
        .put("id", interaction.id)
        .put("version", interaction.version)
        .put("session_id", interaction.sessionId)
        .put("status", interaction.status)
        .put("title", "规划：${interaction.topic}")
        .put("component_type", if (ready) "summary" else "form")
        .put("fields", fields)
        .put("proposals", proposalArray)
        .put("answers", JSONObject(interaction.answers.toString()))
        .put("summary_text", summary)
        .put("save_target", "goal")
        .put("updated_at", interaction.updatedAt.toString())
        .put("expires_at", interaction.expiresAt.toString())
    interaction.selectedProposalId?.let { json.put("selected_proposal_id", it) }
    interaction.resultRef?.let { json.put("result_ref", it) }
    return json
}

/** {interaction, ui_view} for [interaction]. */
internal fun envelope(call: StubCall, interaction: Interaction): JSONObject {
    val snapshot = snapshotJson(call, interaction)
    return JSONObject()
        .put("interaction", snapshot)
        .put(
            "ui_view",
            JSONObject()
                .put("view_type", "conversation_interaction")
                .put("version", 1)
                .put("entity_kind", "conversation_interaction")
                .put("entity_id", interaction.id)
                .put("actions", JSONArray(allowedActions(interaction)))
        )
}
