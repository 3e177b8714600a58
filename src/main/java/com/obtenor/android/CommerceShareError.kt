/*
 * Renders a lazy-list message saying sharing could not be opened and to retry later, in the
 * theme's regular text color.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CommerceShareError(
    private val tokens: AppThemeTokens,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            uiText(
                "无法打开系统分享，请稍后重试。",
                "Could not open sharing. Try again later.",
            ),
            color = tokens.text,
        )
    }
}
