package com.obtenor.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The memory bank's entry to the interest cards: how many cards and allowed topics there are,
 * and a button that opens the page. Guests see why the cards need an account.
 */
@Composable
fun InterestCardsEntryCard(state: InterestCardListState, guest: Boolean, onOpen: () -> Unit, tokens: AppThemeTokens) {
    AppCard(tokens) {
        Text(uiText("兴趣卡片", "Interest cards"), color = tokens.text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        Text(
            if (guest) {
                uiText("登录后可生成私有兴趣卡片。", "Login to generate private interest cards.")
            } else {
                uiText(
                    "${state.items.size} 张卡片 · ${state.allowedTopicCount} 个允许的主题",
                    "${state.items.size} cards · ${state.allowedTopicCount} allowed topics",
                )
            },
            color = tokens.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        CompactSecondaryButton(uiText("查看兴趣卡片", "Open interest cards"), tokens, onOpen)
    }
}
