/*
 * Snapshot of a user's points balance, expiry, daily and weekly earnings against limits, and
 * streak progress, with rules optional.
 */
package com.obtenor.android

data class EngagementSummaryUi(
    val balance: Int,
    val expiringSoon: Int,
    val nextExpiryAt: String?,
    val dailyEarned: Int,
    val dailyLimit: Int,
    val weeklyEarned: Int,
    val weeklyLimit: Int,
    val currentDays: Int,
    val weeklyProgress: Int,
    val weeklyTarget: Int,
    val dailyLoginAwarded: Boolean = false,
    val dailyLoginPoints: Int = 2,
    val rules: EngagementRulesUi? = null,
)
