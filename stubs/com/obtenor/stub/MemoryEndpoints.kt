/*
 * Memory endpoints of the runtime server replacement: text imports (/memory-imports: list, create,
 * apply, delete), reviews (/memory-reviews: list, from-selection, action), stable facts
 * (/memory-facts: list, /memory-facts/action for forget and for sharing with a sha256 revision),
 * and the relationship-memory badge and settings. Imported text is split into sentences and
 * sorted by keyword rules into a draft (user model, project model, open questions); applying the
 * draft or a review stores facts, which companion-state and chat replies read.
 */
package com.obtenor.stub

import org.json.JSONArray
import org.json.JSONObject

private class Category(val key: String, val zh: String, val en: String, val private: Boolean, val words: Regex)

private val CATEGORIES = listOf(
    Category("health", "健康", "Health", true, Regex("生病|医院|过敏|吃药|体检|health|allerg|doctor|medicine", RegexOption.IGNORE_CASE)),
    Category("relationship", "关系", "Relationships", false, Regex("妈妈|爸爸|父母|朋友|女朋友|男朋友|老婆|老公|孩子|家人|同事|mom|dad|parent|friend|wife|husband|family|colleague", RegexOption.IGNORE_CASE)),
    Category("work", "工作", "Work", false, Regex("工作|公司|职业|项目|上班|老板|work|job|project|company|boss|office", RegexOption.IGNORE_CASE)),
    Category("preference", "喜好", "Preferences", false, Regex("喜欢|爱吃|爱好|讨厌|不喜欢|like|love|hate|prefer|enjoy|favorite", RegexOption.IGNORE_CASE)),
    Category("profile", "基本信息", "About me", false, Regex("")),
)
private val PROJECT_WORDS = Regex("项目|产品|计划|project|product|plan", RegexOption.IGNORE_CASE)
private const val MAX_IMPORT_CHARS = 20_000
private const val MAX_SELECTION_CHARS = 500
private val REVIEW_ACTIONS = mapOf(
    "apply" to "applied", "apply_as_history" to "applied", "apply_as_update" to "applied",
    "skip" to "skipped", "suppress" to "suppressed", "delete" to "deleted",
)

/** The category key of [text] by keyword; "profile" when nothing matches. */
internal fun classifyMemory(text: String): String =
    CATEGORIES.first { it.key == "profile" || it.words.containsMatchIn(text) }.key

private fun category(key: String): Category = CATEGORIES.firstOrNull { it.key == key } ?: CATEGORIES.last()

internal fun StubServer.memoryEndpoints() {
    route("GET", "/memory-imports") { call ->
        val user = call.scopedOwner()
        val items = JSONArray()
        val live = user.memoryImports.filter { it.status != "deleted" }
        live.asReversed().forEach { job ->
            items.put(
                JSONObject()
                    .put("job_id", job.jobId)
                    .put("source_name", job.sourceName)
                    .put("status", job.status)
                    .put("created_at", job.createdAt.toString())
            )
        }
        val body = JSONObject().put("scope", user.memoryScope).put("items", items)
        live.lastOrNull { it.status == "pending_review" }?.let { body.put("pending_profile_review", pendingReviewJson(it)) }
        ok(body)
    }

    route("POST", "/memory-imports") { call ->
        val user = call.bodyOwner()
        if (user.guest) throw ApiError(403, "guest_not_allowed")
        val files = call.body.optJSONArray("files") ?: throw ApiError(400, "files_required")
        val text = (0 until files.length()).mapNotNull { files.optJSONObject(it)?.optString("text", "") }
            .joinToString("\n").trim()
        if (text.isEmpty()) throw ApiError(400, "import_text_required")
        if (text.length > MAX_IMPORT_CHARS) throw ApiError(400, "import_text_too_long")
        val sentences = text.split(Regex("[。！？!?\\n]+|(?<=[a-zA-Z])\\.\\s+")).map { it.trim().trimEnd('.') }.filter { it.length >= 2 }
        val questions = sentences.filter { it.endsWith("吗") || it.startsWith("是否") } +
            Regex("[^。！？!?\\n]*[？?]").findAll(text).map { it.value.trim() }.filter { it.length >= 2 }.toList()
        val statements = sentences.filter { sentence -> questions.none { it.startsWith(sentence) || it == sentence } }
        val job = MemoryImport(
            call.state.nextId("import"),
            call.str("source_name").ifBlank { "import" },
            call.state.now(),
            userModel = statements.filterNot { PROJECT_WORDS.containsMatchIn(it) }.distinct(),
            projectModel = statements.filter { PROJECT_WORDS.containsMatchIn(it) }.distinct(),
            openQuestions = questions.distinct(),
        )
        user.memoryImports += job
        ok(JSONObject().put("job_id", job.jobId).put("pending_profile_review", pendingReviewJson(job)))
    }

    route("POST", "/memory-imports/{job}/apply") { call ->
        val user = call.bodyOwner()
        val job = findImport(user, call.param("job"))
        if (job.status != "pending_review") throw ApiError(409, "import_not_pending")
        val now = call.state.now()
        (job.userModel + job.projectModel).forEach { sentence ->
            val key = classifyMemory(sentence)
            user.memoryFacts += MemoryFact(call.state.nextId("fact"), category(key).zh, sentence, key, "confirmed", now).also {
                it.isPrivate = category(key).private
                it.sourceJobId = job.jobId
            }
        }
        job.status = "applied"
        ok(JSONObject().put("job_id", job.jobId).put("status", job.status).put("facts_created", job.userModel.size + job.projectModel.size))
    }

    route("DELETE", "/memory-imports/{job}") { call ->
        val user = call.scopedOwner()
        val job = findImport(user, call.param("job"))
        job.status = "deleted"
        // Facts that came from the import go with it.
        user.memoryFacts.filter { it.sourceJobId == job.jobId }.forEach { it.status = "deleted" }
        ok(JSONObject().put("job_id", job.jobId).put("status", job.status))
    }

    route("GET", "/memory-reviews") { call ->
        val user = call.scopedOwner()
        val items = JSONArray()
        user.memoryReviews.filter { it.status == "pending" }.forEach { items.put(reviewJson(it)) }
        ok(JSONObject().put("items", items))
    }

    route("POST", "/memory-reviews/from-selection") { call ->
        val user = call.bodyOwner()
        if (user.guest) throw ApiError(403, "guest_not_allowed")
        val selected = call.requireStr("selected_text")
        if (selected.length > MAX_SELECTION_CHARS) throw ApiError(400, "selection_too_long")
        val full = call.body.optString("full_message_text", "")
        if (full.isNotEmpty() && !full.contains(selected)) throw ApiError(400, "selection_not_in_message")
        val draft = call.str("draft_text").ifBlank { selected }
        val review = addMemoryReview(call, user, draft, call.str("message_id").ifBlank { null }, evidence = selected)
        if (call.str("evidence_type") == "assistant_summary_selected") review.evidence += "assistant_summary"
        ok(JSONObject().put("pending_memory_review", reviewJson(review)))
    }

    route("POST", "/memory-reviews/{id}/action") { call ->
        val user = call.scopedOwner()
        val review = user.memoryReviews.firstOrNull { it.id == call.param("id") } ?: throw ApiError(404, "review_not_found")
        val status = REVIEW_ACTIONS[call.str("action")] ?: throw ApiError(400, "invalid_review_action")
        if (review.status != "pending") throw ApiError(409, "review_not_pending", JSONObject().put("review", reviewJson(review)))
        review.status = status
        val body = JSONObject()
        if (status == "applied") {
            val fact = MemoryFact(call.state.nextId("fact"), review.title, review.factText, review.categoryKey, "confirmed", call.state.now())
            fact.isPrivate = review.isPrivate
            fact.sourceReviewId = review.id
            user.memoryFacts += fact
            body.put("fact", factJson(fact))
        }
        ok(body.put("review", reviewJson(review)))
    }

    route("GET", "/memory-facts") { call ->
        // The sharing screen asks without the scope query; the token alone names the user then.
        val user = if (call.query.containsKey("user_id")) call.scopedOwner() else call.requireUser()
        val sharingOnly = call.query["view"] == "sharing_authorized"
        val items = JSONArray()
        user.memoryFacts.filter { it.status == "confirmed" && (!sharingOnly || it.sharingEnabled) }
            .forEach { items.put(factJson(it)) }
        ok(JSONObject().put("items", items))
    }

    route("POST", "/memory-facts/action") { call ->
        val action = call.requireStr("action", "action_required")
        val user = if (call.body.has("user_id")) call.bodyOwner() else call.requireUser()
        val fact = user.memoryFacts.firstOrNull { it.id == call.str("fact_id") && it.status == "confirmed" }
            ?: throw ApiError(404, "fact_not_found")
        when (action) {
            "forget" -> {
                fact.status = "forgotten"
                fact.updatedAt = call.state.now()
                ok(JSONObject().put("action", action).put("fact_id", fact.id).put("status", fact.status))
            }
            "social_enable", "social_disable" -> {
                val expected = call.str("expected_revision")
                if (expected.isNotEmpty() && expected != sharingRevision(fact)) {
                    throw ApiError(409, "memory_fact_sharing_conflict", JSONObject().put("fact", factJson(fact)))
                }
                val enable = action == "social_enable"
                if (enable && fact.isPrivate) throw ApiError(422, "memory_fact_sharing_not_eligible", JSONObject().put("fact", factJson(fact)))
                fact.sharingEnabled = enable
                fact.updatedAt = call.state.now()
                ok(JSONObject().put("action", action).put("fact", factJson(fact)))
            }
            else -> throw ApiError(400, "invalid_fact_action")
        }
    }

    route("GET", "/relationship-memory-badge") { call ->
        val user = call.scopedOwner()
        val pending = user.memoryReviews.filter { it.categoryKey == "relationship" && it.status == "pending" }
        val seen = user.relationshipBadgeSeenAt
        ok(
            JSONObject()
                .put("enabled", user.relationshipDiscoveryEnabled)
                .put("pending_count", if (user.relationshipDiscoveryEnabled) pending.size else 0)
                .put("unread_count", if (user.relationshipDiscoveryEnabled) pending.count { seen == null || it.createdAt.isAfter(seen) } else 0)
        )
    }

    route("POST", "/relationship-memory-badge/seen") { call ->
        val user = call.bodyOwner()
        user.relationshipBadgeSeenAt = call.state.now()
        ok(JSONObject().put("seen_at", user.relationshipBadgeSeenAt.toString()))
    }

    route("POST", "/relationship-memory-settings") { call ->
        val user = call.bodyOwner()
        val enabled = call.body.opt("relationship_memory_discovery_enabled") as? Boolean
            ?: throw ApiError(400, "invalid_relationship_memory_discovery_enabled")
        user.relationshipDiscoveryEnabled = enabled
        ok(JSONObject().put("settings", JSONObject().put("relationship_memory_discovery_enabled", enabled)))
    }
}

/** Adds a pending review of [text] to [user]'s reviews, titled and marked private by its keyword category. */
internal fun addMemoryReview(call: StubCall, user: StubUser, text: String, messageId: String?, evidence: String): MemoryReview {
    val key = classifyMemory(text)
    return MemoryReview(call.state.nextId("review"), text, key, "pending", call.state.now()).also {
        it.title = category(key).zh
        it.isPrivate = category(key).private
        it.messageId = messageId
        it.evidence += evidence
        user.memoryReviews += it
    }
}

private fun findImport(user: StubUser, jobId: String): MemoryImport =
    user.memoryImports.firstOrNull { it.jobId == jobId && it.status != "deleted" } ?: throw ApiError(404, "import_not_found")

private fun pendingReviewJson(job: MemoryImport): JSONObject = JSONObject()
    .put("job_id", job.jobId)
    .put("source_name", job.sourceName)
    .put(
        "summary",
        "从「${job.sourceName}」整理出 ${job.userModel.size} 条关于你的信息、${job.projectModel.size} 条项目信息、${job.openQuestions.size} 个待确认问题。"
    )
    .put(
        "review_draft",
        JSONObject()
            .put("user_model", JSONArray(job.userModel))
            .put("project_model", JSONArray(job.projectModel))
            .put("open_questions", JSONArray(job.openQuestions))
    )

private fun reviewJson(review: MemoryReview): JSONObject = JSONObject()
    .put("id", review.id)
    .put("title", review.title)
    .put("fact_text", review.factText)
    .put("summary", review.factText)
    .put("evidence", JSONArray(review.evidence))
    .put("chips", JSONArray(listOf(category(review.categoryKey).zh)))
    .put("status", review.status)
    .put("category_key", review.categoryKey)
    .put("is_private", review.isPrivate)
    .put("created_at", review.createdAt.toString())

/** 64 lowercase hex over what the sharing decision depends on; changes whenever the fact does. */
private fun sharingRevision(fact: MemoryFact): String =
    sha256Hex("${fact.id}|${fact.value}|${fact.sharingEnabled}|${fact.updatedAt}".toByteArray(Charsets.UTF_8))

private fun factJson(fact: MemoryFact): JSONObject {
    val cat = category(fact.categoryKey)
    val sharing = JSONObject()
        .put("eligible", !fact.isPrivate)
        .put("enabled", fact.sharingEnabled)
        .put("revision", sharingRevision(fact))
    if (fact.isPrivate) sharing.put("reason", "private_category")
    return JSONObject()
        .put("id", fact.id)
        .put("fact_id", fact.id)
        .put("title", fact.title)
        .put("value", fact.value)
        .put("label", cat.zh)
        .put("status", if (fact.status == "confirmed") "active" else fact.status)
        .put("classification_status", "classified")
        .put("source_review_id", fact.sourceReviewId ?: JSONObject.NULL)
        .put("sensitivity", if (fact.isPrivate) "private" else "normal")
        .put("updated_at", fact.updatedAt.toString())
        .put("path", JSONArray(listOf(cat.zh, fact.title)))
        .put("fact_type", "statement")
        .put("conflict_group", "${fact.categoryKey}:${fact.title}")
        .put("category_key", fact.categoryKey)
        .put("is_private", fact.isPrivate)
        .put("sharing", sharing)
}
