/*
 * Draws the interest-card control panel as one lazy-list item: an explanation, the quota label, a
 * row of retention choices, the generate button and a status line. It reads loading, quota,
 * retention and status from the given list state and reports choices only through the two
 * callbacks, so the caller owns every state change. While state.loading is true, all four buttons
 * are disabled.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.InterestCardsAppCardItem(
    tokens: AppThemeTokens,
    quotaLabel: String,
    accountMode: AccountMode,
    state: InterestCardListState,
    onGenerate: () -> Unit,
    onRetentionDaysChange: (Int) -> Unit
) {
    AppCard(tokens) {
        Text(
            uiText("低频、私有，基于你允许的兴趣主题。", "Low-frequency and private, based only on topics you allow."),
            color = tokens.muted,
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            quotaLabel,
            color = tokens.text,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            uiText("生成卡片保存时长", "Generated cards retention"),
            color = tokens.muted,
            style = MaterialTheme.typography.labelMedium
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only 1, 3 and 7 days are offered; a retentionDays value outside these leaves no
            // button highlighted.
            listOf(1, 3, 7).forEach { days ->
                val selected = state.retentionDays == days
                Button(
                    onClick = remember(onRetentionDaysChange, days) { { onRetentionDaysChange(days) } },
                    modifier = Modifier.weight(1f),
                    enabled = !state.loading,
                    shape = ContinuousRoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (selected) tokens.inverse else tokens.soft,
                        contentColor = if (selected) tokens.inverseText else tokens.text
                    )
                ) {
                    RetentionDaysLabel(days)
                }
            }
        }
        // Enabled only for non-guest accounts, when not loading and with quota left; a null quota
        // counts as 1 remaining, so generating is allowed before the quota is known, while
        // remaining 0 disables it.
        Button(
            onClick = onGenerate,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            enabled = accountMode != AccountMode.Guest && !state.loading && (state.quota?.remaining ?: 1) > 0,
            shape = ContinuousRoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = tokens.inverse,
                contentColor = tokens.inverseText
            )
        ) {
            GenerateButtonLabel(state = state, tokens = tokens)
        }
        Text(
            state.status.localizedInterestCardsStatus(),
            color = tokens.muted.copy(alpha = 0.82f),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
