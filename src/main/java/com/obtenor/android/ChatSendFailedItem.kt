/*
 * Shows a send failure card with the given error text; the title is the same English string in
 * both languages.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ChatSendFailedItem(
    private val error: String,
    private val tokens: AppThemeTokens
) {

    @Composable
    fun invoke(item: LazyItemScope) {
        ErrorStateCard(
            title = uiText("Send failed.", "Send failed."),
            message = error,
            tokens = tokens
        )
    }
}
