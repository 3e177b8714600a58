/*
 * Proactive-greeting preferences of the runtime server replacement: GET /proactive-preferences
 * (scoped) and PATCH /proactive-preferences, either the full form (every preference, timezone,
 * quiet_hours) or the pause form (timezone, proactive_paused). Values are validated, stored per
 * user and echoed back as stored; companion-state reads proactive_paused from here. Also
 * GET /proactive/events: a daily goal check-in and a daily gentle greeting (reminders come
 * through GET /reminders only), computed from the stored state, each delivered once, none while
 * paused, and marked notification_allowed=false inside the quiet hours.
 */
package com.obtenor.stub

import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

private val CONSENT_VALUES = setOf("enabled", "disabled")
private val CLOCK_TIME = Regex("^([01][0-9]|2[0-3]):[0-5][0-9]$")
private const val MAX_AUDIENCE_TAGS = 8

internal fun StubServer.proactiveEndpoints() {
    route("GET", "/proactive-preferences") { call ->
        val user = call.scopedOwner()
        ok(JSONObject().put("preferences", preferencesJson(user.proactive)))
    }

    route("PATCH", "/proactive-preferences") { call ->
        val user = call.bodyOwner()
        if (user.guest) throw ApiError(403, "guest_not_allowed")
        val body = call.body
        val settings = user.proactive
        val timezone = call.str("timezone")
        if (timezone.isNotEmpty() && runCatching { ZoneId.of(timezone) }.isFailure) throw ApiError(400, "invalid_timezone")
        val pauseForm = body.has("proactive_paused") && !body.has("holiday_consent")
        if (pauseForm) {
            val paused = body.opt("proactive_paused") as? Boolean ?: throw ApiError(400, "invalid_proactive_paused")
            settings.paused = paused
        } else {
            val consent = call.str("holiday_consent")
            if (consent !in CONSENT_VALUES) throw ApiError(400, "invalid_holiday_consent")
            val personalConsent = call.str("personal_date_consent").ifBlank { settings.personalDateConsent }
            if (personalConsent !in CONSENT_VALUES) throw ApiError(400, "invalid_personal_date_consent")
            val quiet = body.optJSONObject("quiet_hours") ?: throw ApiError(400, "quiet_hours_required")
            val start = quiet.optString("start", "")
            val end = quiet.optString("end", "")
            if (!CLOCK_TIME.matches(start) || !CLOCK_TIME.matches(end)) throw ApiError(400, "invalid_quiet_hours")
            val tags = body.optJSONArray("audience_tags") ?: JSONArray()
            if (tags.length() > MAX_AUDIENCE_TAGS) throw ApiError(400, "too_many_audience_tags")
            val tagList = (0 until tags.length()).map { tags.optString(it).trim() }.filter { it.isNotEmpty() }.distinct()
            val holidayGreetings = body.optBoolean("holiday_greetings_enabled", false)
            val personalGreetings = body.optBoolean("personal_date_greetings_enabled", false)
            // Greetings that use holidays or personal dates need the matching consent.
            if (holidayGreetings && consent != "enabled") throw ApiError(400, "holiday_consent_required")
            if (personalGreetings && personalConsent != "enabled") throw ApiError(400, "personal_date_consent_required")
            settings.holidayConsent = consent
            settings.gentleGreetingEnabled = body.optBoolean("gentle_greeting_enabled", false)
            settings.holidayGreetingsEnabled = holidayGreetings
            settings.holidayGoalContextEnabled = body.optBoolean("holiday_goal_context_enabled", false) && holidayGreetings
            settings.audienceTags = tagList
            settings.schoolCalendarRegion = call.str("school_calendar_region")
            settings.cohortDateGreetingsEnabled = body.optBoolean("cohort_date_greetings_enabled", false)
            settings.personalDateConsent = personalConsent
            settings.personalDateGreetingsEnabled = personalGreetings
            settings.quietHoursStart = start
            settings.quietHoursEnd = end
            if (body.has("proactive_paused")) settings.paused = body.optBoolean("proactive_paused", settings.paused)
        }
        if (timezone.isNotEmpty()) settings.timezone = timezone
        settings.version += 1
        ok(JSONObject().put("preferences", preferencesJson(settings)))
    }
}

internal fun StubServer.proactiveEventEndpoints() {
    route("GET", "/proactive/events") { call ->
        val user = call.scopedOwner()
        val surface = call.query["surface"].orEmpty().ifBlank { throw ApiError(400, "surface_required") }
        val settings = user.proactive
        val zone = call.query["timezone"]?.let { runCatching { ZoneId.of(it) }.getOrNull() }
            ?: runCatching { ZoneId.of(settings.timezone) }.getOrDefault(ZoneId.of("UTC"))
        val en = call.query["locale"].orEmpty().startsWith("en")
        val items = JSONArray()
        if (user.guest || settings.paused) {
            return@route ok(JSONObject().put("items", items).put("paused", settings.paused).put("surface", surface))
        }
        val state = call.state
        val now = state.now()
        val localNow = now.atZone(zone)
        val today = localNow.toLocalDate()
        val quiet = inQuietHours(localNow.toLocalTime(), settings.quietHoursStart, settings.quietHoursEnd)
        fun emit(id: String, kind: String, title: String, note: String) {
            if (id in user.deliveredEvents) return
            user.deliveredEvents[id] = now
            val event = JSONObject()
                .put("id", id)
                .put("kind", kind)
                .put("title", title)
                .put("note", note)
                .put("notification_allowed", !quiet)
                .put("notification_title", title)
                .put("notification_body", note)
            if (quiet) event.put("reason", "quiet_hours")
            items.put(event)
        }
        user.goals.lastOrNull { it.status == "active" }?.let { goal ->
            emit(
                "goal_checkin:${goal.id}:$today", "goal_checkin",
                if (en) "How is your goal going?" else "目标进展如何？",
                goal.title + (goal.nextStep?.let { if (en) " — next: $it" else "，下一步：$it" } ?: ""),
            )
        }
        if (settings.gentleGreetingEnabled) {
            val name = user.naming.preferredName
            emit(
                "greeting:$today", "gentle_greeting",
                if (en) "Hi${if (name.isBlank()) "" else ", $name"}" else "${if (name.isBlank()) "你好" else "$name，你好"}",
                if (en) "${user.naming.companionName} is here whenever you want to talk." else "${user.naming.companionName}在这里，想聊随时找我。",
            )
        }
        ok(JSONObject().put("items", items).put("paused", false).put("surface", surface).put("date", today.toString()))
    }
}

/** Whether [time] lies in [start, end); a window whose start is after its end crosses midnight. */
private fun inQuietHours(time: LocalTime, start: String, end: String): Boolean {
    val from = runCatching { LocalTime.parse(start) }.getOrNull() ?: return false
    val to = runCatching { LocalTime.parse(end) }.getOrNull() ?: return false
    return if (from <= to) !time.isBefore(from) && time.isBefore(to) else !time.isBefore(from) || time.isBefore(to)
}

private fun preferencesJson(settings: ProactiveSettings): JSONObject = JSONObject()
    .put("holiday_consent", settings.holidayConsent)
    .put("gentle_greeting_enabled", settings.gentleGreetingEnabled)
    .put("holiday_greetings_enabled", settings.holidayGreetingsEnabled)
    .put("holiday_goal_context_enabled", settings.holidayGoalContextEnabled)
    .put("audience_tags", JSONArray(settings.audienceTags))
    .put("school_calendar_region", settings.schoolCalendarRegion)
    .put("cohort_date_greetings_enabled", settings.cohortDateGreetingsEnabled)
    .put("personal_date_consent", settings.personalDateConsent)
    .put("personal_date_greetings_enabled", settings.personalDateGreetingsEnabled)
    .put("quiet_hours", JSONObject().put("start", settings.quietHoursStart).put("end", settings.quietHoursEnd))
    .put("timezone", settings.timezone)
    .put("proactive_paused", settings.paused)
    .put("version", settings.version)
