/*
 * Shows the snapshot's registration count as a lazy-list item; the number is inserted into both
 * the Chinese and English strings before uiText receives them.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CommerceRegistrationsText(
    private val snapshot: CommerceReferralSnapshot,
    private val tokens: AppThemeTokens,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            uiText("已注册 ${snapshot.registrations} 人", "${snapshot.registrations} registrations"),
            color = tokens.text,
        )
    }
}
