/*
 * Wraps SystemMessagesPanel as a callable list entry, passing along the view model and theme
 * tokens it was built with.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SystemMessagesItem(
    private val model: AvatarViewModel,
    private val tokens: AppThemeTokens,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) = SystemMessagesPanel(
        model = model,
        tokens = tokens,
    )
}
