/*
 * Renders a two-line reward summary from rewards: earned points and pending count on the first
 * line, and used and remaining slots on the second.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RewardsSummaryText(
    private val rewards: CommerceReferralRewards,
    private val tokens: AppThemeTokens
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Fields go in through string templates without formatting, so earnedPoints 1200 and
        // pendingCount 3 print as "Earned 1200 points · 3 pending"; the \n starts the slots line.
        Text(
            text = uiText(
                "已到账 ${rewards.earnedPoints} 积分 · 待结算 ${rewards.pendingCount} 人\n" +
                    "已用名额 ${rewards.usedSlots} · 剩余名额 ${rewards.remainingSlots}",
                "Earned ${rewards.earnedPoints} points · ${rewards.pendingCount} pending\n" +
                    "${rewards.usedSlots} slots used · ${rewards.remainingSlots} remaining"
            ),
            color = tokens.text
        )
    }
}
