package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The generate button's content: a spinner while a set is being generated, otherwise the
 * action, or a note that today's quota is used up.
 */
@Composable
fun GenerateButtonLabel(state: InterestCardListState, tokens: AppThemeTokens) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (state.loading) {
            CircularProgressIndicator(Modifier.size(16.dp), color = tokens.inverseText, strokeWidth = 2.dp)
        }
        Text(
            when {
                state.loading -> uiText("正在生成", "Generating")
                state.quota?.remaining == 0 -> uiText("今日已用完", "Used up today")
                else -> uiText("生成兴趣卡片", "Generate interest cards")
            },
        )
    }
}
