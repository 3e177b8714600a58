package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Shown when the system share sheet could not open.
 */
@Composable
internal fun LazyItemScope.ReferralShareError(tokens: AppThemeTokens) {
    with(CommerceShareError(tokens)) { invoke() }
}
