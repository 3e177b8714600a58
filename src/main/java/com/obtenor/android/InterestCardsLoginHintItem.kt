/*
 * Renders a placeholder card in a lazy list telling guest users that interest cards need a login;
 * it reads no state and takes no callbacks.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.InterestCardsLoginHintItem(tokens: AppThemeTokens) {
    EmptyStateCard(
        uiText("登录后可生成私有兴趣卡片", "Login to generate private interest cards"),
        uiText("游客模式不生成个人兴趣卡片。", "Guest mode does not generate personal interest cards."),
        tokens
    )
}
