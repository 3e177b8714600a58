package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Whether rewards are open, and the program period.
 */
@Composable
internal fun LazyItemScope.ReferralRewardFooter(rewards: CommerceReferralRewards, tokens: AppThemeTokens) {
    with(RewardsEligibilityText(rewards, tokens)) { invoke() }
    with(CommerceProgramText(rewards, tokens)) { invoke() }
}
