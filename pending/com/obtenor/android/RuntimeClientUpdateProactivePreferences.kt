package com.obtenor.android

import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun RuntimeClient.updateProactivePreferences(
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
    baseUrl: String,
): ProactivePreferences = withContext(Dispatchers.IO) {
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
