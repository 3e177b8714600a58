/*
 * Draws one goal as a padded column with 4 dp spacing: a semi-bold title, then a smaller muted
 * line for the next step.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * One goal as a card body: its title and, when set, its next step.
 */
@Composable
internal fun GoalCardContent(goal: GoalItem, tokens: AppThemeTokens) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(goal.title, color = tokens.text, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        // A null or blank next step draws nothing, so the card holds the title alone.
        goal.nextStep?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = tokens.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}
