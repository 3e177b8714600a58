/*
 * Renders the muted heading for the user's invitation code as a lazy-list item, using medium label
 * type and two-language text passed to uiText.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CommerceReferralCodeLabel(
    private val tokens: AppThemeTokens,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            uiText("我的邀请码", "My invitation code"),
            color = tokens.muted,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
