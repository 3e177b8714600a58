/*
 * Holds reward settings and counters that CommerceReferralSnapshot.parse builds from a rewards
 * JSON object, plus two message texts.
 */
package com.obtenor.android

data class CommerceReferralRewards(
    val enabled: Boolean,
    val mode: String,
    val campaignId: String?,
    val startsAt: String?,
    val endsAt: String?,
    val remainingSlots: Int,
    val usedSlots: Int,
    val pendingCount: Int,
    val earnedPoints: Int,
    val messageZh: String,
    val messageEn: String,
)
