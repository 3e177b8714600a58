/*
 * Goals, reminders and confirmations of the runtime server replacement: GET /goals (newest first), POST /goals
 * (create, or update with record_id), POST /goals/refine-title (a deterministic title clean-up),
 * POST /goals/action (delete, the one action the app sends), GET /reminders, and POST /confirm, which turns a reminder or goal that a
 * chat reply proposed (a pending record) into a stored reminder or goal.
 */
package com.obtenor.stub

import org.json.JSONArray
import org.json.JSONObject

private const val MAX_GOAL_TITLE = 120

internal fun StubServer.goalEndpoints() {
    route("GET", "/goals") { call ->
        val user = call.scopedOwner()
        val items = JSONArray()
        user.goals.filter { it.status != "deleted" }.asReversed().forEach { items.put(goalJson(it)) }
        ok(JSONObject().put("items", items))
    }

    route("POST", "/goals") { call ->
        val user = call.bodyOwner()
        if (user.guest) throw ApiError(403, "guest_not_allowed")
        val title = call.requireStr("title", "goal_title_required")
        if (title.length > MAX_GOAL_TITLE) throw ApiError(400, "goal_title_too_long")
        val nextStep = call.str("next_step").ifBlank { null }
        val now = call.state.now()
        val recordId = call.str("record_id")
        val goal = if (recordId.isEmpty()) {
            GoalRecord(
                call.state.nextId("goal"), call.str("session_id"), title,
                call.str("original_title").ifBlank { title }, nextStep, "active", now, now,
            ).also { user.goals += it }
        } else {
            val existing = findGoal(user, recordId)
            existing.title = title
            existing.originalTitle = call.str("original_title").ifBlank { existing.originalTitle }
            existing.nextStep = nextStep
            existing.updatedAt = now
            call.str("next_checkin_at").ifBlank { null }?.let { existing.nextCheckinAt = it }
            existing
        }
        if (nextStep != null) goal.currentStage = "next_step_set"
        ok(JSONObject().put("record", goalJson(goal)))
    }

    route("POST", "/goals/refine-title") { call ->
        val user = call.bodyOwner()
        val goal = findGoal(user, call.requireStr("record_id"))
        val original = call.str("original_title").ifBlank { goal.originalTitle }
        val refined = refineTitle(original)
        goal.originalTitle = original
        goal.title = refined
        goal.titleRefinementStatus = if (refined == original.trim()) "unchanged" else "refined"
        goal.updatedAt = call.state.now()
        ok(JSONObject().put("record", goalJson(goal)))
    }

    route("POST", "/goals/action") { call ->
        val user = call.bodyOwner()
        val goal = findGoal(user, call.requireStr("record_id"))
        if (call.str("action") != "delete") throw ApiError(400, "invalid_goal_action")
        goal.status = "deleted"
        goal.updatedAt = call.state.now()
        ok(JSONObject().put("record", goalJson(goal)))
    }

    route("GET", "/reminders") { call ->
        val user = call.scopedOwner()
        val items = JSONArray()
        user.reminders.filter { it.status != "deleted" }
            .sortedWith(compareBy(nullsLast()) { it.dueAt })
            .forEach { reminder ->
                items.put(
                    JSONObject()
                        .put("id", reminder.id)
                        .put("title", reminder.title)
                        .put("note", reminder.note ?: JSONObject.NULL)
                        .put("due_at", reminder.dueAt?.toString() ?: JSONObject.NULL)
                        .put("event_at", reminder.dueAt?.toString() ?: JSONObject.NULL)
                        .put("status", reminder.status)
                        .put("created_at", reminder.createdAt.toString())
                )
            }
        ok(JSONObject().put("items", items))
    }

    route("POST", "/confirm") { call ->
        val user = call.bodyOwner()
        val recordId = call.requireStr("record_id")
        val pending = user.pendingActions.firstOrNull { it.recordId == recordId }
            ?: throw ApiError(404, "record_not_found")
        val expected = call.body.opt("expected_version")
        // A repeated confirm of a record already confirmed answers as the first one did.
        if (pending.status == "pending" && expected != null && expected != JSONObject.NULL &&
            call.body.optInt("expected_version", -1) != pending.version
        ) {
            throw ApiError(409, "version_conflict", JSONObject().put("version", pending.version))
        }
        val now = call.state.now()
        if (pending.status == "pending") {
            pending.status = "confirmed"
            pending.version += 1
            pending.resultId = when (pending.kind) {
                "reminder" -> ReminderRecord(call.state.nextId("reminder"), pending.topic, null, pending.dueAt, "scheduled", now)
                    .also { user.reminders += it }.id
                else -> GoalRecord(call.state.nextId("goal"), pending.sessionId, pending.topic, pending.topic, null, "active", now, now)
                    .also { user.goals += it }.id
            }
        }
        ok(
            JSONObject()
                .put("record_id", recordId)
                .put("kind", pending.kind)
                .put("status", pending.status)
                .put("version", pending.version)
                .put("result_id", pending.resultId)
        )
    }
}

private fun findGoal(user: StubUser, id: String): GoalRecord =
    user.goals.firstOrNull { it.id == id && it.status != "deleted" } ?: throw ApiError(404, "goal_not_found")

/** Drops lead-ins like "我想" / "I want to", collapses spaces, trims end punctuation, caps at 40. */
internal fun refineTitle(original: String): String {
    var title = original.trim().replace(Regex("\\s+"), " ")
    title = title.replace(Regex("^(我想要|我想|我要|我希望|希望|i want to |i'd like to |i will |to )", RegexOption.IGNORE_CASE), "")
    title = title.trimEnd('。', '！', '!', '.', '，', ',', '；', ';').trim()
    if (title.isNotEmpty() && title[0].isLowerCase()) title = title[0].uppercaseChar() + title.substring(1)
    if (title.length > 40) title = title.take(40).trimEnd() + "…"
    return title.ifBlank { original.trim() }
}

private fun goalJson(goal: GoalRecord): JSONObject = JSONObject()
    .put("id", goal.id)
    .put("session_id", goal.sessionId)
    .put("title", goal.title)
    .put("original_title", goal.originalTitle)
    .put("title_refinement_status", goal.titleRefinementStatus)
    .put("next_step", goal.nextStep ?: JSONObject.NULL)
    .put("status", goal.status)
    .put("next_checkin_at", goal.nextCheckinAt ?: JSONObject.NULL)
    .put("current_stage", goal.currentStage)
    .put("created_at", goal.createdAt.toString())
    .put("updated_at", goal.updatedAt.toString())
