/*
 * One earning rule, with a frequency label built from its period and cap.
 */
package com.obtenor.android

data class EngagementRuleUi(
    val eventType: String,
    val points: Int,
    val period: String,
    val maxCount: Int,
    val descriptionZh: String,
    val descriptionEn: String,
) {
    /**
     * Any period besides day or week, including streak, gets the per-streak wording.
     */
    fun frequency(): String = when (period) {
        "day" -> uiText("每日最多 $maxCount 次", "Up to $maxCount daily")
        "week" -> uiText("每周最多 $maxCount 次", "Up to $maxCount weekly")
        else -> uiText("每个连续陪伴周期最多 $maxCount 次", "Up to $maxCount per streak")
    }
}
