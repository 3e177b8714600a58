package com.obtenor.android

import android.content.Context

/**
 * Mirrors an active goal's next check-in as a local notification showing the goal and its next
 * step; true when an alarm was set.
 */
fun scheduleGoalCheckinNotification(context: Context, goal: GoalItem): Boolean {
    if (!(goal.status.isNullOrBlank() || goal.status == "active")) return false
    val at = parseRuntimeInstant(goal.nextCheckinAt) ?: return false
    val recordId = "goal:${goal.id ?: goal.title}"
    return scheduleReminderAlarm(context, at, reminderAlarmIntent(context, recordId, goal.title, goal.nextStep, at))
}
