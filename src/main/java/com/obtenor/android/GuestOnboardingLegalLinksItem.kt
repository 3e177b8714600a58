/*
 * Lazy-list item that draws the login legal links row with the given theme tokens.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.GuestOnboardingLegalLinksItem(tokens: AppThemeTokens) {
    LoginLegalLinksRow(tokens = tokens)
}
