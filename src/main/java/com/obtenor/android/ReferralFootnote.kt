/*
 * A single muted line in the smallest label style, noting that reward settlement rests with the
 * server.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text

/**
 * Footnote on where rewards are settled.
 */
@Composable
internal fun LazyItemScope.ReferralFootnote(tokens: AppThemeTokens) {
    Text(
        uiText("奖励以服务端结算为准。", "Rewards are settled by the server."),
        color = tokens.muted,
        style = MaterialTheme.typography.labelSmall,
    )
}
