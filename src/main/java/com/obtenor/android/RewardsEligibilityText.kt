/*
 * Renders one muted line about reward status: when rewards.enabled is true it says rewards depend
 * on server eligibility, and otherwise it says points rewards are not available.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RewardsEligibilityText(
    private val rewards: CommerceReferralRewards,
    private val tokens: AppThemeTokens
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            text = if (rewards.enabled) uiText("奖励按服务端条件结算", "Rewards depend on server eligibility")
            else uiText("积分奖励尚未开放", "Points rewards are not available"),
            color = tokens.muted
        )
    }
}
