/*
 * A progress bar of used reward slots against used plus remaining slots, drawn only when that
 * total is above zero.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.Modifier

/**
 * Used slots out of all slots.
 */
@Composable
internal fun LazyItemScope.ReferralRewardProgress(rewards: CommerceReferralRewards, tokens: AppThemeTokens) {
    val total = rewards.usedSlots + rewards.remainingSlots
    // A total of zero draws nothing and avoids dividing by zero. For example, 3 used and 7
    // remaining give a bar at 0.3.
    if (total > 0) {
        LinearProgressIndicator(
            progress = { rewards.usedSlots.toFloat() / total },
            modifier = Modifier.fillMaxWidth(),
            color = tokens.inverse,
            trackColor = tokens.soft,
        )
    }
}
