/*
 * Draws the copied confirmation by invoking the label built from the theme tokens.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Shown after a copy.
 */
@Composable
internal fun LazyItemScope.ReferralCopied(tokens: AppThemeTokens) {
    with(CopiedLabel(tokens)) { invoke() }
}
