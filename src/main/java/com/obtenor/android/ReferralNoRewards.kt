package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Shown when the server gives no reward rules.
 */
@Composable
internal fun LazyItemScope.ReferralNoRewards(tokens: AppThemeTokens) {
    with(ShareHintText(tokens)) { invoke() }
}
