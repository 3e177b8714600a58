/*
 * Part of the runtime server replacement: the endpoints the app calls at start and on resume:
 * /health, /auth/access-policy, /android/releases/latest, /session/touch (daily-login points),
 * /engagement/summary|ledger|rules, /companion-state, /me/naming-preferences (GET, PUT with
 * expected_version) and /first-welcome. Every answer is read from or computed over the stored
 * state.
 */
package com.obtenor.stub

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters
import org.json.JSONArray
import org.json.JSONObject

internal const val PERSONA_VERSION = "stub-persona-1"
internal const val POLICY_VERSION = "stub-policy-1"
internal const val DAILY_LOGIN_POINTS = 2
internal const val DAILY_POINTS_LIMIT = 10
internal const val WEEKLY_POINTS_LIMIT = 60

internal fun StubServer.startEndpoints() {
    route("GET", "/health") { call ->
        ok(
            JSONObject()
                .put("status", "ok")
                .put("personaVersion", PERSONA_VERSION)
                .put("policyVersion", POLICY_VERSION)
                .put("responseMode", "rule_based")
                .put("taskRouterVersion", "stub-router-1")
                .put("voice", JSONObject().put("available", false))
                .put("llm", JSONObject().put("mode", "rule_based").put("apiKeyConfigured", false))
                .put("users", call.state.users.size)
                .put("server_time", call.state.now().toString())
        )
    }

    route("GET", "/auth/access-policy") { call ->
        ok(
            JSONObject()
                .put("conversation_interactions_enabled", call.config.conversationInteractionsEnabled)
                .put("navigation_enabled", true)
                .put("public_release", true)
                .put("guest_generation_allowed", true)
                .put("phone_verification_required_for_generation", false)
        )
    }

    route("GET", "/android/releases/latest") { call ->
        val release = call.config.latestRelease ?: throw ApiError(404, "no_release")
        ok(JSONObject(release.toString()))
    }

    route("POST", "/session/touch") { call ->
        val user = call.scopedOwner()
        val deviceId = call.query.getValue("session_id")
        user.devices[deviceId] = (user.devices[deviceId]?.first ?: deviceId) to call.state.now()
        if (!user.guest) awardDailyLogin(call.state, user)
        // The app only checks that the touch succeeded; it reads the points through /engagement/summary.
        ok()
    }

    route("GET", "/engagement/summary") { call ->
        val user = call.scopedOwner()
        val state = call.state
        val today = state.today()
        val weekStart = weekStart(today)
        val credits = user.ledger.filter { it.direction == "credit" }
        val loginDays = loginDays(user)
        ok(
            JSONObject()
                .put("points", JSONObject().put("balance", user.pointsBalance).put("expiring_soon", 0).put("next_expiry_at", JSONObject.NULL))
                .put("daily", JSONObject().put("earned", credits.filter { day(it.createdAt) == today }.sumOf { it.points }).put("limit", DAILY_POINTS_LIMIT))
                .put("weekly", JSONObject().put("earned", credits.filter { !day(it.createdAt).isBefore(weekStart) }.sumOf { it.points }).put("limit", WEEKLY_POINTS_LIMIT))
                .put(
                    "streak",
                    JSONObject()
                        .put("current_days", loginStreak(state, user))
                        .put("weekly_progress", loginDays.count { !it.isBefore(weekStart) && !it.isAfter(today) })
                        .put("weekly_target", 7)
                )
                .put("daily_login", JSONObject().put("awarded", today in loginDays).put("points", DAILY_LOGIN_POINTS))
        )
    }

    route("GET", "/engagement/ledger") { call ->
        val user = call.scopedOwner()
        val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val items = JSONArray()
        user.ledger.asReversed().take(limit).forEach { entry ->
            items.put(
                JSONObject()
                    .put("event_type", entry.eventType)
                    .put("direction", entry.direction)
                    .put("points", entry.points)
                    .put("created_at", entry.createdAt.toString())
            )
        }
        ok(JSONObject().put("items", items))
    }

    route("GET", "/engagement/rules") { call ->
        call.requireUser()
        // The credits the stub pays, each with the limit it enforces.
        val items = JSONArray()
            .put(ruleJson("daily_login", DAILY_LOGIN_POINTS, "day", 1, "每天首次打开 App 获得积分。", "Points for the first app visit of each day."))
            .put(
                ruleJson(
                    "referral_registration", REFERRAL_POINTS, "week", REFERRAL_SLOTS,
                    "好友用你的邀请码注册，你获得积分。", "Points when a friend signs up with your invite code.",
                )
            )
        ok(
            JSONObject()
                .put("items", items)
                .put("daily_limit", DAILY_POINTS_LIMIT)
                .put("weekly_limit", WEEKLY_POINTS_LIMIT)
                .put("expiry_days", 365)
        )
    }

    route("GET", "/companion-state") { call ->
        val user = call.scopedOwner()
        ok(companionState(call, user))
    }

    route("GET", "/me/naming-preferences") { call ->
        ok(namingJson(call.requireUser().naming))
    }

    route("PUT", "/me/naming-preferences") { call ->
        val naming = call.requireUser().naming
        val body = call.body
        val operationId = call.str("operation_id")
        // A save already applied under this operation id answers with the current document.
        if (operationId.isNotEmpty() && operationId in naming.appliedOperations) return@route ok(namingJson(naming))
        if (!body.has("expected_version")) throw ApiError(400, "expected_version_required")
        if (body.optString("expected_version") != naming.version.toString()) {
            throw ApiError(409, "naming_preferences_conflict", JSONObject().put("current", namingJson(naming)))
        }
        val preferredName = if (body.has("preferred_name")) call.str("preferred_name") else null
        val companionName = if (body.has("companion_name")) call.str("companion_name") else null
        if (preferredName != null && preferredName.length > 32) throw ApiError(400, "preferred_name_too_long")
        if (companionName != null && companionName.isEmpty()) throw ApiError(400, "companion_name_required")
        if (companionName != null && companionName.length > 16) throw ApiError(400, "companion_name_too_long")
        val onboarding = body.optJSONObject("onboarding")
        val status = onboarding?.optString("status", "")?.ifBlank { null }
        if (status != null && status !in setOf("in_progress", "completed", "skipped")) {
            throw ApiError(400, "invalid_onboarding_status")
        }
        val step = onboarding?.takeIf { it.has("step") }?.optInt("step", -1)
        if (step != null && step !in 1..2) throw ApiError(400, "invalid_onboarding_step")
        preferredName?.let { naming.preferredName = it }
        companionName?.let { naming.companionName = it }
        status?.let { naming.status = it }
        step?.let { naming.step = it }
        naming.version += 1
        if (operationId.isNotEmpty()) naming.appliedOperations += operationId
        ok(namingJson(naming))
    }

    route("POST", "/first-welcome") { call ->
        val user = call.scopedOwner()
        val sessionId = call.requireStr("session_id")
        val english = call.str("language") == "en"
        val state = call.state
        val session = user.session(sessionId, state.now())
        // Ensured once per session: a second call returns the welcome already written.
        session.welcomeMessageId?.let { id ->
            val existing = session.messages.first { it.id == id }
            return@route ok(
                JSONObject().put("message", existing.text).put("message_id", id).put("session_id", sessionId).put("created", false)
            )
        }
        val name = call.str("preferred_name").ifBlank { user.naming.preferredName }
        val companion = user.naming.companionName
        val text = if (english) {
            val greeting = if (name.isBlank()) "Hi there" else "Hi $name"
            "$greeting, I'm $companion. Nice to meet you! Tell me what's on your mind today, or set a goal and I'll keep it with you."
        } else {
            val greeting = if (name.isBlank()) "你好" else "${name}，你好"
            "${greeting}！我是${companion}，很高兴认识你。今天想聊点什么？也可以告诉我一个目标，我会帮你记着。"
        }
        val message = ChatMessage(state.nextId("msg"), "assistant", text, state.now())
        session.messages += message
        session.updatedAt = message.createdAt
        session.welcomeMessageId = message.id
        ok(JSONObject().put("message", text).put("message_id", message.id).put("session_id", sessionId).put("created", true))
    }
}

internal fun day(instant: Instant): LocalDate = LocalDate.ofInstant(instant, ZoneOffset.UTC)

/** The Monday of [date]'s ISO week. */
internal fun weekStart(date: LocalDate): LocalDate = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

private fun loginDays(user: StubUser): Set<LocalDate> =
    user.ledger.filter { it.eventType == "daily_login" }.map { day(it.createdAt) }.toSet()

private fun ruleJson(event: String, points: Int, period: String, maxCount: Int, zh: String, en: String): JSONObject = JSONObject()
    .put("event_type", event)
    .put("points", points)
    .put("period", period)
    .put("max_count", maxCount)
    .put("description_zh", zh)
    .put("description_en", en)

/** Credits the daily-login points unless today's are already in the ledger. */
private fun awardDailyLogin(state: StubState, user: StubUser) {
    if (state.today() in loginDays(user)) return
    user.ledger += LedgerEntry("daily_login", "credit", DAILY_LOGIN_POINTS, state.now())
}

/** Consecutive days with a daily login, ending today (or yesterday when today has none yet). */
private fun loginStreak(state: StubState, user: StubUser): Int {
    val days = loginDays(user)
    var cursor = state.today().let { if (it in days) it else it.minusDays(1) }
    var streak = 0
    while (cursor in days) {
        streak += 1
        cursor = cursor.minusDays(1)
    }
    return streak
}

internal fun namingJson(naming: NamingPreferences): JSONObject = JSONObject()
    .put("ok", true)
    .put("preferred_name", naming.preferredName)
    .put("companion_name", naming.companionName)
    .put("version", naming.version.toString())
    .put(
        "onboarding",
        JSONObject().put("status", naming.status).put("step", naming.step).put("eligible", naming.eligible)
    )

private fun companionState(call: StubCall, user: StubUser): JSONObject {
    val goal = user.goals.lastOrNull { it.status == "active" }
    val pendingReminders = user.reminders.count { it.status in setOf("pending", "scheduled") }
    val pendingReviews = user.memoryReviews.count { it.status == "pending" }
    val suggested = when {
        !user.guest && user.naming.status !in setOf("completed", "skipped") ->
            JSONObject().put("key", "first_meeting").put("title", "完成首次见面").put("title_en", "Finish the first meeting")
        pendingReviews > 0 ->
            JSONObject().put("key", "memory_reviews").put("title", "确认 $pendingReviews 条待审核记忆").put("title_en", "Review $pendingReviews pending memories")
        goal == null ->
            JSONObject().put("key", "set_goal").put("title", "设定一个目标").put("title_en", "Set a goal")
        else ->
            JSONObject().put("key", "goal_next_step").put("title", goal.nextStep ?: goal.title).put("title_en", goal.nextStep ?: goal.title)
    }
    val open = pendingReminders + pendingReviews
    val warnings = JSONArray()
    if (user.guest) warnings.put("guest_memory_not_saved")
    if (!user.guest && user.consentVersion == null) warnings.put("terms_consent_missing")
    return JSONObject()
        .put("runtime_online", true)
        .put("persona_version", PERSONA_VERSION)
        .put(
            "current_goal",
            goal?.let { JSONObject().put("id", it.id).put("title", it.title).put("next_step", it.nextStep ?: JSONObject.NULL) }
                ?: JSONObject.NULL
        )
        .put("pending_reminders_count", pendingReminders)
        .put("pending_memory_reviews_count", pendingReviews)
        .put("suggested_action", suggested)
        .put("attention_level", when { open > 3 -> "high"; open > 0 -> "normal"; else -> "low" })
        .put("proactive_paused", user.proactivePaused)
        .put(
            "compliance",
            JSONObject()
                .put("ai_identity_disclosure_required", true)
                .put("memory_control_available", !user.guest)
        )
        .put("warnings", warnings)
        .put("comprehension_progress", comprehensionProgress(user))
}

/** A score over the confirmed memory facts: 8 per fact plus 12 per category covered, capped at 100. */
private fun comprehensionProgress(user: StubUser): JSONObject {
    val confirmed = user.memoryFacts.filter { it.status == "confirmed" || it.status == "active" }
    val categories = (confirmed.map { it.categoryKey } + user.memoryReviews.map { it.categoryKey }).distinct()
    val raw = confirmed.size * 8 + confirmed.map { it.categoryKey }.distinct().size * 12
    val score = raw.coerceAtMost(100)
    val caps = listOf(20, 50, 80, 100)
    val stage = caps.indexOfFirst { score < it }.let { if (it < 0) caps.size else it + 1 }
    val stageCap = caps[stage - 1]
    val phases = listOf("getting_to_know", "familiar", "understanding", "close")
    val labels = listOf("初识", "熟悉", "理解", "知心")
    val categoryScores = JSONObject()
    categories.forEach { key ->
        val inCategory = confirmed.filter { it.categoryKey == key }
        val pending = user.memoryReviews.count { it.categoryKey == key && it.status == "pending" }
        val confirmedScore = inCategory.size * 8
        val coverage = if (inCategory.isEmpty()) 0 else 12
        categoryScores.put(
            key,
            JSONObject()
                .put("confirmed_count", inCategory.size)
                .put("confirmed_score", confirmedScore)
                .put("coverage_score", coverage)
                .put("score", confirmedScore + coverage)
                .put("active_count", inCategory.size)
                .put("pending_count", pending)
        )
    }
    return JSONObject()
        .put("score", score)
        .put("display_score", score)
        .put("raw_score", raw)
        .put("stage", stage)
        .put("stage_cap", stageCap)
        .put("score_curve", "linear_v1")
        .put("phase", phases[stage - 1])
        .put("label", labels[stage - 1])
        .put("next_milestone", if (score >= 100) JSONObject.NULL else stageCap)
        .put("category_scores", categoryScores)
}
