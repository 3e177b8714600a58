/*
 * Draws the rewards summary piece built from the given rewards.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Points earned and slots used.
 */
@Composable
internal fun LazyItemScope.ReferralRewardSummary(rewards: CommerceReferralRewards, tokens: AppThemeTokens) {
    with(RewardsSummaryText(rewards, tokens)) { invoke() }
}
