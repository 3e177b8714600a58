/*
 * Renders the assistant typing indicator as one lazy list item, passing the model and theme tokens
 * straight through.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ChatTypingIndicatorItem(
    private val model: AvatarViewModel,
    private val tokens: AppThemeTokens
) {

    @Composable
    fun invoke(item: LazyItemScope) {
        AssistantTypingIndicator(
            model,
            tokens
        )
    }
}
