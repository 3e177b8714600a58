package com.obtenor.android

/**
 * The goal the companion focuses on: the first active one, or null when there is none.
 */
fun focusedActiveGoal(goals: List<GoalItem>): GoalItem? = activeGoals(goals).firstOrNull()
