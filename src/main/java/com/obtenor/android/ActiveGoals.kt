package com.obtenor.android

/**
 * The goals still being worked on (status "active" or none given), in list order; the goal tab
 * and its selected index move over these only.
 */
fun activeGoals(goals: List<GoalItem>): List<GoalItem> =
    goals.filter { it.status.isNullOrBlank() || it.status == "active" }
