/*
 * Bundles a user's proactive messaging settings; all greeting flags default to false, both consent
 * strings to "disabled", and tags and region to empty.
 */
package com.obtenor.android

/**
 * Quiet hours default to 22:00–08:00, a window that crosses midnight, stored as plain strings.
 */
data class ProactivePreferences(
  val holidayConsent: String = "disabled",
  val gentleGreetingEnabled: Boolean = false,
  val holidayGreetingsEnabled: Boolean = false,
  val holidayGoalContextEnabled: Boolean = false,
  val audienceTags: Set<String> = emptySet(),
  val schoolCalendarRegion: String = "",
  val cohortDateGreetingsEnabled: Boolean = false,
  val personalDateConsent: String = "disabled",
  val personalDateGreetingsEnabled: Boolean = false,
  val quietHoursStart: String = "22:00",
  val quietHoursEnd: String = "08:00",
  val timeZone: String = "Asia/Shanghai",
  val proactivePaused: Boolean = false,
)
