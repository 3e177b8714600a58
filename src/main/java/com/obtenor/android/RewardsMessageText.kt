/*
 * Shows the message carried in rewards by passing its messageZh and messageEn fields to uiText,
 * colored with tokens.text rather than the muted color.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RewardsMessageText(
    private val rewards: CommerceReferralRewards,
    private val tokens: AppThemeTokens
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            text = uiText(rewards.messageZh, rewards.messageEn),
            color = tokens.text
        )
    }
}
