/*
 * Renders one muted line about the referral program as a lazy-list item, picking the wording from
 * the rewards mode.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CommerceProgramText(
    private val rewards: CommerceReferralRewards,
    private val tokens: AppThemeTokens,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            when {
                // Only the exact mode "campaign" shows the start-to-end window, each end formatted
                // by commerceBeijingTime; every other mode value falls back to the regular-program
                // label.
                rewards.mode == "campaign" -> uiText(
                    "活动时间（北京时间）\n${commerceBeijingTime(rewards.startsAt)} 至 ${commerceBeijingTime(rewards.endsAt)}",
                    "Campaign (Beijing time)\n${commerceBeijingTime(rewards.startsAt)} to ${commerceBeijingTime(rewards.endsAt)}",
                )
                else -> uiText("常规邀请活动", "Regular invitation program")
            },
            color = tokens.muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
