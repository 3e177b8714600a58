/*
 * Interest cards of the runtime server replacement, with a stand-in for live web search: no search
 * engine or web page is contacted. Topics come from the user's confirmed "likes" memory facts (the
 * approved topics); each card is composed from its topic, the fact it came from and how often that
 * topic was already shown; its source is the stand-in's own document for the card, served at
 * GET /interest-cards/{card_id}/source (no token: a browser opens it).
 * Scheduling counts against the free plan's daily quota. Endpoints: GET /interest-subscriptions,
 * GET /interest-cards/current, POST /interest-cards/schedule (422 with the result body when no
 * topic or no quota), POST /interest-cards/action, POST /interest-cards/expand,
 * GET /interest-bookmarks, POST /interest-bookmarks/delete, GET /interest-cards/{card_id}/source.
 */
package com.obtenor.stub

import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject

internal const val STAND_IN_SOURCE_LABEL = "ObteNor offline search stand-in"
private val ANGLES = listOf(
    "入门" to "getting started", "进阶技巧" to "going further", "周末计划" to "a weekend plan",
    "常见误区" to "common mistakes", "装备与准备" to "gear and preparation",
)

/** Approved topics: what the user's confirmed preference facts say they like. */
internal fun interestTopics(user: StubUser): List<Pair<String, MemoryFact>> =
    user.memoryFacts.filter { it.status == "confirmed" && it.categoryKey == "preference" }.mapNotNull { fact ->
        val topic = fact.value
            .replace(Regex("^(我(很|也|一直|最)?(喜欢|爱|热爱)|i (really )?(like|love|enjoy)\\s+)", RegexOption.IGNORE_CASE), "")
            .trim().trimEnd('。', '.', '!', '！')
        topic.takeIf { it.isNotBlank() && it.length <= 40 }?.let { it to fact }
    }.distinctBy { it.first }

internal fun StubServer.interestEndpoints() {
    route("GET", "/interest-subscriptions") { call ->
        val user = call.scopedOwner()
        ok(JSONObject().put("active_topics", JSONArray(interestTopics(user).map { it.first })))
    }

    route("GET", "/interest-cards/current") { call ->
        val user = call.scopedOwner()
        val now = call.state.now()
        val record = user.interestRecords.lastOrNull { it.expiresAt.isAfter(now) }
        if (record == null) {
            return@route ok(
                JSONObject().put("scheduled", false).put("reason", "no_interest_cards").put("cards", JSONArray())
                    .put("quota", quotaJson(call, user)).put("handled_card_ids", JSONArray())
            )
        }
        ok(recordResult(call, user, record))
    }

    route("POST", "/interest-cards/schedule") { call ->
        val user = call.bodyOwner()
        if (user.guest) throw ApiError(403, "guest_not_allowed")
        val limit = call.body.optInt("limit", 3).coerceIn(1, 5)
        val retentionDays = call.body.optInt("retention_days", 1).coerceIn(1, 7)
        val topics = interestTopics(user)
        if (topics.isEmpty()) {
            throw ApiError(422, "interest_card_no_approved_topics", refusal(call, user))
        }
        // Past the plan's daily limit, a redeemed extra-cards unit is used, if one is left.
        if (schedulesToday(call, user) >= dailyLimit(call, user) && !consumeBenefitUnit(call, user, "card")) {
            throw ApiError(422, "interest_card_daily_quota_exceeded", refusal(call, user))
        }
        val state = call.state
        val now = state.now()
        val expires = now.plus(Duration.ofDays(retentionDays.toLong()))
        val recordId = state.nextId("interest-record")
        val shownBefore = user.interestRecords.flatMap { it.cards }.groupingBy { it.topic }.eachCount()
        val cards = topics.sortedBy { shownBefore[it.first] ?: 0 }.take(limit).map { (topic, fact) ->
            val (angleZh, angleEn) = ANGLES[(shownBefore[topic] ?: 0) % ANGLES.size]
            InterestCard(
                state.nextId("card"), recordId, topic,
                title = "$topic：$angleZh",
                summary = "围绕「$topic」的$angleZh（$angleEn）要点，整理自你确认过的兴趣。",
                whyRelevant = "你告诉过我：「${fact.value}」",
                generatedAt = now, expiresAt = expires,
            )
        }
        val record = InterestRecord(recordId, now, expires, cards)
        user.interestRecords += record
        ok(recordResult(call, user, record).put("scheduled", true))
    }

    route("POST", "/interest-cards/action") { call ->
        val user = call.bodyOwner()
        val record = user.interestRecords.firstOrNull { it.id == call.str("record_id") }
            ?: throw ApiError(404, "interest_card_record_not_found")
        val card = record.cards.firstOrNull { it.id == call.str("card_id") } ?: throw ApiError(404, "interest_card_not_found")
        val action = call.requireStr("action", "action_required")
        when (action) {
            "save_bookmark" -> {
                val existing = user.interestBookmarks.firstOrNull { it.card.id == card.id }
                if (existing != null) existing.updatedAt = call.state.now()
                else user.interestBookmarks += InterestBookmark(call.state.nextId("bookmark"), card, call.state.now())
            }
            "expand_confirmed" -> card.expanded = true
            "less_like_this" -> Unit
            else -> throw ApiError(400, "invalid_interest_card_action")
        }
        card.handledBy = action
        ok(
            JSONObject()
                .put("record", JSONObject().put("id", record.id).put("cards", cardsJson(call, record.cards)).put("created_at", record.createdAt.toString()))
                .put("target_card_ids", JSONArray().put(card.id))
        )
    }

    route("POST", "/interest-cards/expand") { call ->
        val user = call.bodyOwner()
        if (!call.body.optBoolean("confirmed", false)) throw ApiError(400, "confirmation_required")
        val card = user.interestRecords.flatMap { it.cards }.firstOrNull { it.id == call.str("card_id") }
            ?: throw ApiError(404, "interest_card_not_found")
        if (card.detail.isBlank()) {
            val related = user.memoryFacts.filter { it.status == "confirmed" && it.value.contains(card.topic) }.map { it.value }
            card.detail = buildString {
                append("「${card.topic}」${card.title.substringAfter('：')}：")
                append("先从最容易开始的一小步做起，记录每次的感受，再逐步加量。")
                if (related.isNotEmpty()) append("结合你说过的「${related.joinToString("」「")}」，可以把它安排进你已有的节奏里。")
                append("（内容由离线替身生成，未联网检索。）")
            }
        }
        card.expanded = true
        ok(
            JSONObject()
                .put("card_id", card.id)
                .put("title", card.title)
                .put("summary", card.summary)
                .put("detail", card.detail)
                .put("why_relevant", card.whyRelevant)
                .put("topic", card.topic)
                .put("source", JSONObject().put("provider", STAND_IN_SOURCE_LABEL).put("url", sourceUrl(call, card)))
        )
    }

    route("GET", "/interest-bookmarks") { call ->
        val user = call.scopedOwner()
        val items = JSONArray()
        user.interestBookmarks.asReversed().forEach { bookmark ->
            items.put(
                JSONObject()
                    .put("id", bookmark.id)
                    .put("card_id", bookmark.card.id)
                    .put("title", bookmark.card.title)
                    .put("summary", bookmark.card.summary)
                    .put("topic", bookmark.card.topic)
                    .put("source_label", STAND_IN_SOURCE_LABEL)
                    .put("source_url", sourceUrl(call, bookmark.card))
                    .put("updated_at", bookmark.updatedAt.toString())
            )
        }
        ok(JSONObject().put("items", items))
    }

    route("POST", "/interest-bookmarks/delete") { call ->
        val user = call.bodyOwner()
        val removed = user.interestBookmarks.removeIf { it.card.id == call.str("card_id") }
        if (!removed) throw ApiError(404, "bookmark_not_found")
        ok(JSONObject().put("card_id", call.str("card_id")))
    }

    route("GET", "/interest-cards/{card_id}/source") { call ->
        val card = call.state.users.values.flatMap { user -> user.interestRecords.flatMap { it.cards } }
            .firstOrNull { it.id == call.param("card_id") } ?: throw ApiError(404, "interest_card_not_found")
        ok(JSONObject().put("title", card.title).put("topic", card.topic).put("summary", card.summary).put("detail", card.detail))
    }
}

private fun sourceUrl(call: StubCall, card: InterestCard): String = "${call.stub.baseUrl}/interest-cards/${card.id}/source"

/** The plan's daily schedules plus extra-card units used today. */
private fun dailyLimit(call: StubCall, user: StubUser): Int =
    FREE_PLAN_LIMITS.getValue("interest_cards_daily") + benefitUnitsUsedToday(call, user, "card")

private fun schedulesToday(call: StubCall, user: StubUser): Int {
    val today = call.state.today()
    return user.interestRecords.count { day(it.createdAt) == today }
}

private fun quotaJson(call: StubCall, user: StubUser): JSONObject {
    val used = schedulesToday(call, user)
    val limit = dailyLimit(call, user) + benefitUnitsLeft(call, user, "card")
    val remaining = (limit - used).coerceAtLeast(0)
    return JSONObject().put("daily_limit", limit).put("used", used).put("remaining", remaining).put("allowed", remaining > 0)
}

/** The result body a refused schedule carries next to its error code. */
private fun refusal(call: StubCall, user: StubUser): JSONObject = JSONObject()
    .put("scheduled", false)
    .put("cards", JSONArray())
    .put("quota", quotaJson(call, user))
    .put("handled_card_ids", JSONArray())

private fun recordResult(call: StubCall, user: StubUser, record: InterestRecord): JSONObject = JSONObject()
    .put("scheduled", true)
    .put("reason", JSONObject.NULL)
    .put("cards", cardsJson(call, record.cards.filter { it.handledBy != "less_like_this" }))
    .put("record_id", record.id)
    .put("quota", quotaJson(call, user))
    .put("handled_card_ids", JSONArray(record.cards.filter { it.handledBy != null }.map { it.id }))

private fun cardsJson(call: StubCall, cards: List<InterestCard>): JSONArray = JSONArray().apply {
    cards.forEach { card ->
        put(
            JSONObject()
                .put("id", card.id)
                .put("title", card.title)
                .put("summary", card.summary)
                .put("why_relevant", card.whyRelevant)
                .put("topic", card.topic)
                .put("source_label", STAND_IN_SOURCE_LABEL)
                .put("source_url", sourceUrl(call, card))
                .put("detail", card.detail)
                .put("record_id", card.recordId)
                .put("generated_at", card.generatedAt.toString())
                .put("expires_at", card.expiresAt.toString())
        )
    }
}
