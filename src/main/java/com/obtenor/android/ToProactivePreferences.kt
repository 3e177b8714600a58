/*
 * Parses proactive preferences, taking each missing value from a default ProactivePreferences
 * instance so the default values live only in the data class.
 */
package com.obtenor.android

import org.json.JSONObject

/**
 * Reads the preferences object; a null object or a missing field keeps the data class default.
 */
fun JSONObject?.toProactivePreferences(): ProactivePreferences {
    // A null object returns the defaults unchanged.
    val json = this ?: return ProactivePreferences()
    // This second default instance supplies the per-field fallbacks used below.
    val defaults = ProactivePreferences()
    // Quiet hours are nested. A missing quiet_hours object, or a missing start or end inside it,
    // keeps the default time for that end.
    val quietHours = json.optJSONObject("quiet_hours")
    // audienceTags is the one field with no default fallback. It is always whatever toStringValues
    // yields for audience_tags, turned into a set, so duplicate tags collapse.
    return ProactivePreferences(
        holidayConsent = json.optStringOrNull("holiday_consent") ?: defaults.holidayConsent,
        gentleGreetingEnabled = json.optBoolean("gentle_greeting_enabled", defaults.gentleGreetingEnabled),
        holidayGreetingsEnabled = json.optBoolean("holiday_greetings_enabled", defaults.holidayGreetingsEnabled),
        holidayGoalContextEnabled = json.optBoolean("holiday_goal_context_enabled", defaults.holidayGoalContextEnabled),
        audienceTags = json.optJSONArray("audience_tags").toStringValues().toSet(),
        schoolCalendarRegion = json.optStringOrNull("school_calendar_region") ?: defaults.schoolCalendarRegion,
        cohortDateGreetingsEnabled = json.optBoolean("cohort_date_greetings_enabled", defaults.cohortDateGreetingsEnabled),
        personalDateConsent = json.optStringOrNull("personal_date_consent") ?: defaults.personalDateConsent,
        personalDateGreetingsEnabled = json.optBoolean("personal_date_greetings_enabled", defaults.personalDateGreetingsEnabled),
        quietHoursStart = quietHours?.optStringOrNull("start") ?: defaults.quietHoursStart,
        quietHoursEnd = quietHours?.optStringOrNull("end") ?: defaults.quietHoursEnd,
        timeZone = json.optStringOrNull("timezone") ?: defaults.timeZone,
        proactivePaused = json.optBoolean("proactive_paused", defaults.proactivePaused),
    )
}
