/*
 * Draws the rewards message piece built from the given rewards.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The server's reward message.
 */
@Composable
internal fun LazyItemScope.ReferralRewardDetail(rewards: CommerceReferralRewards, tokens: AppThemeTokens) {
    with(RewardsMessageText(rewards, tokens)) { invoke() }
}
