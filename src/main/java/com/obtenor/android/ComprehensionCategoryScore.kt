/*
 * Holds one category's counts and scores; every field is nullable, so any of them may be absent.
 */
package com.obtenor.android

data class ComprehensionCategoryScore(
    val confirmedCount: Int?,
    val confirmedScore: Double?,
    val coverageScore: Double?,
    val score: Double?,
    val activeCount: Int?,
    val pendingCount: Int?
)
