package com.obtenor.android

/**
 * Keeps a selected goal index inside the given goals; with no goals it is 0.
 */
fun clampedGoalIndex(index: Int, goals: List<GoalItem>): Int =
    if (goals.isEmpty()) 0 else index.coerceIn(0, goals.lastIndex)
